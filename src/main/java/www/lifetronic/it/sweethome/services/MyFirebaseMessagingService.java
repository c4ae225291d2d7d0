package www.lifetronic.it.sweethome.services;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.services.PushNotification;


/**
 * Receives push messages and token refreshes, delegating both to the PushNotification singleton.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final String logTag      = "MyFirebaseMessaging";

	//
	// Constructor
	//

	public MyFirebaseMessagingService() {
		super();
	}

	@Override
	public void onMessageReceived( RemoteMessage message ) {

        Context context = getApplicationContext();

        // Show push notification
		try {

			// Any exception from building or showing the notification is caught and only logged,
			// so a bad payload never propagates out of the messaging callback.
			PushNotification.getInstance().showForegroundNotification(context,message);

		} catch (Exception e) {
			Log.e( logTag, "onMessageReceived - Exception while showing foreground notification: " + e.getMessage());
		} // try

	} // onMessageReceived


    //
    // onNewToken
    //
    // Called when a new registration token is generated: the token is saved
    // and then registered.
    //

    @Override
    public void onNewToken( String token ) {
        super.onNewToken(token);
        // The token must be saved before registering, since registerDeviceToken takes no argument
        // and registers the saved token.
        PushNotification.getInstance().saveDeviceToken(token);
        PushNotification.getInstance().registerDeviceToken();	// Register the saved token
    } // onNewToken

    // End of the class definition
} // MyFirebaseMessagingService
