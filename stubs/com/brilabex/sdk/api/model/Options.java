package com.brilabex.sdk.api.model;

/**
 * Stand-in for the navigation engine API's application options, as far as the host sets them:
 * the truck attributes (bUseTruckAtt 1 routes with them), sizes in millimetres, weight as given.
 */
public class Options {
    public int bUseTruckAtt;
    public int nTruckHeight;
    public int nTruckWidth;
    public int nTruckWeightTotal;
}
