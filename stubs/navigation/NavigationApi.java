/*
 * Pigeon-generated host interfaces also carry a static setup method that registers an
 * implementation on a binary messenger; this HostApi has none.
 */
package navigation;

/**
 * Stand-in for the host API the Flutter app generates with Pigeon from its Dart interface (the
 * app is not in this tree): the messages and the calls the Dart side makes on the host.
 */
public class NavigationApi {

    /** The truck's size in metres and its total weight. */
    public static final class TruckParams {
        private Double height;
        private Double width;
        private Double totalWeight;

        public Double getHeight() { return height; }
        public void setHeight(Double setterArg) { height = setterArg; }
        public Double getWidth() { return width; }
        public void setWidth(Double setterArg) { width = setterArg; }
        public Double getTotalWeight() { return totalWeight; }
        public void setTotalWeight(Double setterArg) { totalWeight = setterArg; }
    }

    /** A destination in degrees. */
    public static final class Destination {
        private Double latitude;
        private Double longitude;

        public Double getLatitude() { return latitude; }
        public void setLatitude(Double setterArg) { latitude = setterArg; }
        public Double getLongitude() { return longitude; }
        public void setLongitude(Double setterArg) { longitude = setterArg; }
    }

    /** What the Dart side calls on the host. */
    public interface HostApi {
        void setTruckOptions(TruckParams options);

        void setDestination(Destination destination);
    }
}
