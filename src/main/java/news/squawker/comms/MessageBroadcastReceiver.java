/*
 * Receives "BROADCAST" intents carrying a Comment and stores it: the parent squawk is created or
 * marked unviewed, and the comment is inserted or has its rating updated. A status-bar
 * notification is then built for the comment's group. It has a custom layout, optional sound and a
 * tap action that opens ViewMapMessagesPhotos for that squawk. A squawk ID of -1 instead marks an
 * error, whose text is shown as toasts.
 */
package news.squawker.comms;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import news.squawker.R;
import news.squawker.activity.ViewMapMessagesPhotos;
import news.squawker.common.Constants;
import news.squawker.common.Helper;
import news.squawker.common.Toaster;
import news.squawker.database.Comment;
import news.squawker.database.CommentDAO;
import news.squawker.database.GroupAttributes;
import news.squawker.database.GroupAttributesDAO;
import news.squawker.database.Squawk;
import news.squawker.database.SquawkDAO;

public class MessageBroadcastReceiver extends BroadcastReceiver {

	public MessageBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals("BROADCAST")) {
			Comment comment = (Comment) intent.getSerializableExtra("comment");
			String type = intent.getStringExtra("type");
			String groupName = intent.getStringExtra("groupName");
			long squawkId = comment.getSquawkId();
			
			Helper.logDebug("SQUAWKER", "MessageBroadcastReceiver: onReceive(), squawkId is " + squawkId);

			if (squawkId != -1) {
				boolean setSoundOff = intent.getBooleanExtra("setSoundOff", false);

				// See if it is an original message or comment
				boolean isOriginalSquawk = false;

				// See if squawk exists
				SquawkDAO squawkDAO = new SquawkDAO(context);
				squawkDAO.open();
				
				Squawk squawk = squawkDAO.getSquawkBySquawkId(squawkId);
				
				// An unknown squawk is created without location details, and its comment is
				// flagged as the original message. A known squawk is only marked not viewed again.
				if (squawk == null) {
					// Create Squawk WITHOUT SquawkLocation details
					Squawk newSquawk = new Squawk(squawkId, comment.getGroupNum(), type, false, comment.getTimestamp());
					
					squawkDAO.insertSquawk(newSquawk);
					
					isOriginalSquawk = true;
				} else {
					// Update if squawk already exists
					squawk.setViewed(false);
					
					isOriginalSquawk = false;
					
					squawkDAO.updateSquawk(squawk);
				}
				
				Helper.logDebug("SQUAWKER", "MessageBroadcastReceiver: onReceive(), isOriginalSquawk is " + isOriginalSquawk);
									
				squawkDAO.close();
	
				// Store in database
				CommentDAO commentDAO = new CommentDAO(context);
				commentDAO.open();

				Comment existingComment = commentDAO.getCommentByMessageId(comment.getMessageId());
				// Comments are matched by message ID. A repeated delivery of the same message only
				// refreshes its overall rating and keeps the original flag it was stored with.
				if (existingComment == null) {
					comment.setIsOriginalSquawk(isOriginalSquawk ? 1 : 0);
					commentDAO.insertComment(comment);
				} else {
					commentDAO.updateOverallRatingByMessageId(comment.getOverallRating(), comment.getMessageId());
				}
				commentDAO.close();

				// Create notification here so that message is added to the Android status bar
				createNotificationAndSound(type, comment.getGroupNum(), comment, context, setSoundOff);
			} else {
				Log.e("SQUAWKER", "MessageBroadcastReceiver: onReceive(), ERROR: " + comment.getMessage());
				// These casts require the receiver to have been given an Activity context; any
				// other Context throws ClassCastException.
				Toaster.displayMessage((Activity)context, comment.getMessage(), Toast.LENGTH_LONG);
				Toaster.displayMessage((Activity)context, "SUGGESTION: Save your Profile again", Toast.LENGTH_LONG);
			}
		}
	}

	private void createNotificationAndSound(String type, int groupNumber, Comment comment, Context context, boolean setSoundOff) {
		Uri soundUri = null;

		// Play default notification sound
		if (!setSoundOff) {
			// With setSoundOff the sound stays null, so the notification is silent.
			soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}

		// Create intent to show the ViewMapMessagesPhotos when clicked in
		// notification bar
		Intent messageIntent = new Intent(context, ViewMapMessagesPhotos.class);
		messageIntent.putExtra("squawkId", comment.getSquawkId());
		messageIntent.putExtra("type", type);
		messageIntent.putExtra("groupNumber", groupNumber);
		
		// The group number is both the PendingIntent request code and the notification ID, so a
		// new message replaces the previous notification for its group. FLAG_CANCEL_CURRENT makes
		// the tap carry the newest extras.
		PendingIntent messagePendingIntent = 
				PendingIntent.getActivity(context, groupNumber, messageIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		String notificationMessage = comment.getMessage();
		if (comment.getStreamUrl().length() > 0) {
			notificationMessage = "Live video. " + notificationMessage;
		}
		// Bearing text replaces the whole message, including any Live video prefix. For example,
		// bearing 45 and distance 2 give "Bearing: 45 degrees, Est Dist: 2 km".
		if (comment.getBearing() != null && !comment.getBearing().isEmpty()) {
			notificationMessage = "Bearing: " + comment.getBearing() + " degrees, Est Dist: " + comment.getDistance() + " km";
		}
		String notificationImage = Constants.NOTIFICATION_IMAGE;
		String notificationText = Constants.SELECTION_ITEM +"  From " + comment.getName() + ": "  + notificationMessage;
		// The SELECTION_ITEM prefix is dropped when it is null, so the text never starts with
		// "null".
		if (Constants.SELECTION_ITEM == null) {
			notificationText = "From " + comment.getName() + ": "  + notificationMessage;
		}
		
		boolean displayNotification = false;
		// For a group other than the current one, the notification shows only if that group has a
		// database row, and the image name is taken from that row.
		if (groupNumber != Helper.getGroupNumber(context)) {
			// Notification from a non-current group needs to have values looked up from the database
			GroupAttributesDAO groupAttributesDAO = new GroupAttributesDAO(context);
			groupAttributesDAO.open();
			GroupAttributes displayGroup = groupAttributesDAO.getGroupAttributesByGroupNumber(groupNumber);
			groupAttributesDAO.close();
			
			if (displayGroup != null) {
				displayNotification = true;
				notificationImage = displayGroup.getNotificationImage();
				groupNumber = displayGroup.getGroupNumber();
			}
		} else {
			displayNotification = true;
		}
		
		if (displayNotification) {
			
		
			try {
				// The image name is looked up as a drawable, and an unknown name gives ID 0. Any
				// exception from here up to notify is only logged with the image and package
				// names, and no notification is posted.
				int imageId = context.getResources().getIdentifier(notificationImage, "drawable", context.getPackageName());   
									       
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
					
				builder.setContentIntent(messagePendingIntent).setSound(soundUri)
				.setSmallIcon(imageId)
				.setAutoCancel(true);		
					
			
				RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification);
				 
				remoteView.setImageViewResource(R.id.imgbanner, imageId);  // image appears in the notification
				remoteView.setTextViewText(R.id.messageText, notificationText);
				
					
				
				// The same RemoteViews serves both the collapsed and the expanded layout.
				builder.setCustomContentView(remoteView);
				builder.setCustomBigContentView(remoteView);
					
				// Display notification
				NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				mgr.notify( groupNumber, builder.build());
				
				
			} catch (Exception e) {
				Log.e("SQUAWKER", "MessageBroadcastReceiver: createNotificationAndSound(). Exception trying to display notification on screen - " + e.getMessage());
				Log.e("SQUAWKER", "MessageBroadcastReceiver: createNotificationAndSound(). Exception trying to display notification on screen, notificationImage is " + notificationImage);
				Log.e("SQUAWKER", "MessageBroadcastReceiver: createNotificationAndSound(). Exception trying to display notification on screen, context.getPackageName() is " + context.getPackageName());
			}
		}
	}
}
