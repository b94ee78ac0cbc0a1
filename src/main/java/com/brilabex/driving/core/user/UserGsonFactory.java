/*
 * Supplies a newly built Gson on each call for UserManager. INSTANCE is the shared function
 * object, and it holds no state.
 */
package com.brilabex.driving.core.user;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

/**
 * Lazy factory for UserManager's Gson.
 */
final class UserGsonFactory extends Lambda<Gson> implements Function0<Gson> {
   public static final UserGsonFactory INSTANCE = new UserGsonFactory();

   public UserGsonFactory() {
      // 0 is the function's arity: it takes no arguments.
      super(0);
   }

   @Override
   public final Gson invoke() {
      // Excluding transient fields keeps dirPath out of the stored JSON.
      return (new GsonBuilder()).excludeFieldsWithModifiers(Modifier.TRANSIENT).create();
   }
}
