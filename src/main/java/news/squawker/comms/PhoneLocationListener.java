/*
 * Feeds device position into MainActivity's static fields, which MessagePoller reads on each poll.
 * listenForCoordinates creates one shared listener and registers it with whichever of the GPS and
 * network providers are enabled; stopListeningForCoordinates unregisters it and clears the shared
 * references so the next start builds a new one. Updates are filtered by a coordinate threshold,
 * and a disabled provider also pauses MessagePoller and marks the UI as not listening.
 */
package news.squawker.comms;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import news.squawker.activity.MainActivity;
import news.squawker.common.Constants;
import news.squawker.common.Helper;
import news.squawker.common.Toaster;

public class PhoneLocationListener implements LocationListener {

   static private LocationManager mLocationManager;
   static public PhoneLocationListener mPhoneLocationListener;
   /**
    * Same values as the android.location.LocationProvider status codes passed to onStatusChanged.
    */
   private static final int TEMPORARILY_UNAVAILABLE = 1;
   private static final int OUT_OF_SERVICE = 0;
   private static final int AVAILABLE = 2;

   /**
    * Static and set by the constructor, so onProviderDisabled can stop listening using the
    * activity that started it.
    */
   static private Activity activity;

   @Override
   public void onStatusChanged(String provider, int status, Bundle extras) {
      switch (status) {
         case AVAILABLE:
            Helper.logDebug("SQUAWKER", "onStatusChanged AVAILABLE");
            MainActivity.providerEnabled = true;
            break;
         case OUT_OF_SERVICE:
            Helper.logDebug("SQUAWKER", "onStatusChanged OUT_OF_SERVICE");
            MainActivity.providerEnabled = false;
            break;
         case TEMPORARILY_UNAVAILABLE:
            Helper.logDebug("SQUAWKER", "onStatusChanged TEMPORARILY_UNAVAILABLE");
            MainActivity.providerEnabled = false;
            break;
      }
   }

   @Override
   public void onProviderEnabled(String provider) {
      Helper.logDebug("SQUAWKER", "onProviderEnabled onProviderEnabled");
      MainActivity.providerEnabled = true;
   }

   @Override
   public void onProviderDisabled(String provider) {
      Helper.logDebug("SQUAWKER", "PhoneLocationListener OnProviderDisabled");
      MainActivity.providerEnabled = false;
      MainActivity.locationServicesEnabled = false;
      // Acts only while polling is on, so repeated disable events do not reset the button or stop
      // listening twice.
      if (MessagePoller.keepPolling) {
         MessagePoller.keepPolling = false;
         MainActivity.btnPolling.setText("not listening");
         stopListeningForCoordinates(activity);
      }
   }

   @Override
   public void onLocationChanged(Location location) {

      // Check if this represents a change significant enough to be worth processing

      final double COORD_SCALE = Math.pow(10, Constants.LOCATION_ACCURACY_DEC_PLACES);

      // Differences are scaled to units of the last kept decimal place: with 3 places the scale is
      // 1000, so a latitude move of 0.0015 gives 1.5 and is stored, while 0.0008 gives 0.8 and is
      // ignored.
      double latDiff = Math.abs(MainActivity.lat - location.getLatitude()) * COORD_SCALE;
      double logDiff = Math.abs(MainActivity.log - location.getLongitude()) * COORD_SCALE;

      // Any fix shows a provider is working, even one too small to store.
      MainActivity.providerEnabled = true;

      if (latDiff > 1.0 || logDiff > 1.0) {
         MainActivity.lat = location.getLatitude();
         MainActivity.log = location.getLongitude();
         MainActivity.acc = location.getAccuracy();
         MainActivity.prov = location.getProvider();
         // Raised here and cleared by MessagePoller after its next poll response, so the server
         // sees lchg=Y once per recorded move.
         MainActivity.locationChanged = true;
         Helper.logDebug("SQUAWKER", "    location changed "
            + MainActivity.lat + ", " + MainActivity.log + ", " + latDiff + ", " + logDiff + ", " + location.getAccuracy());
      } else {
         Helper.logDebug("SQUAWKER", "NOT location changed "
            + MainActivity.lat + ", " + MainActivity.log + ", " + latDiff + ", " + logDiff + ", " + location.getAccuracy());
      }

   }


   public PhoneLocationListener(Activity activity) {

      PhoneLocationListener.activity = activity;

      Helper.logDebug("SQUAWKER", "PhoneLocationListener listener created");
      MainActivity.providerEnabled = true;
   }


   /**
    * Synchronized so two callers cannot create separate listeners; a later call reuses the
    * existing one. Returns false when neither provider is enabled or when a SecurityException
    * signals missing location permission, otherwise shows a "Comms starting" toast.
    */
   public static synchronized boolean listenForCoordinates(Activity activity) {

      Helper.logDebug("SQUAWKER", "PhoneLocationListener: listenForCoordinates(), Determining location...");

      boolean result = true;

      if (mPhoneLocationListener == null) mPhoneLocationListener = new PhoneLocationListener(activity);
      mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
      String GPS = LocationManager.GPS_PROVIDER;
      String NETWORK = LocationManager.NETWORK_PROVIDER;

      try {

         if (mLocationManager.isProviderEnabled(GPS)) {
            mLocationManager.requestLocationUpdates(GPS, Constants.LOCATION_PROVIDER_MIN_TIME, Constants.LOCATION_PROVIDER_MIN_DISTANCE, mPhoneLocationListener);
         }

         if (mLocationManager.isProviderEnabled(NETWORK)) {
            mLocationManager.requestLocationUpdates(NETWORK, Constants.LOCATION_PROVIDER_MIN_TIME, Constants.LOCATION_PROVIDER_MIN_DISTANCE, mPhoneLocationListener);
         }

         // Checks again after registering, so true means at least one provider reported enabled.
         if (!mLocationManager.isProviderEnabled(GPS) && !mLocationManager.isProviderEnabled(NETWORK)) {
            Helper.logDebug("SQUAWKER", "PhoneLocationListener: listenForCoordinates(), No GPS_PROVIDER or NETWORK_PROVIDER available");
            result = false;
         } else {
            Toaster.displayMessage(activity, "Comms starting", Toast.LENGTH_SHORT);
         }

      } catch (SecurityException e) {
         e.printStackTrace();
         result = false;
      }

      return result;
   }


   public static void stopListeningForCoordinates(Activity activity) {

      // A null listener means listening has already stopped, and only a log line is written.
      if (mPhoneLocationListener != null) {
         try {
            mLocationManager.removeUpdates(mPhoneLocationListener);
         } catch (SecurityException e) {
            e.printStackTrace();
         }
         // Nulling both lets the next listenForCoordinates create a fresh listener and fetch the
         // manager again.
         mLocationManager = null;
         mPhoneLocationListener = null;
         Helper.logDebug("SQUAWKER", "MainActivity: stopListeningForCoordinates(), Stopped");
         Toaster.displayMessage(activity, "Comms stopped", Toast.LENGTH_SHORT);
      } else {
         Helper.logDebug("SQUAWKER", "MainActivity: stopListeningForCoordinates(), Already stopped");
      }
   }
}
