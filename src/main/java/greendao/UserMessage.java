/*
 * Holds one chat message linked to a nearby user through nearbyUserId: its text or image data,
 * date, which side sent it, delivery state, error code, and a transport type of TYPE_BLUETOOTH (0)
 * or TYPE_INTERNET (1). Besides plain getters and setters, showNotification turns a received
 * message into an in-app alert plus a sound, looking the sender up through DBStorageManager and
 * showing it through MainActivity.
 */
package greendao;

import android.view.View;
import android.widget.LinearLayout;

import com.velroto.android.MainActivity;
import com.velroto.android.UserDetailActivity;
import com.velroto.android.utilities.DBStorageManager;
import com.velroto.android.utilities.NotificationManager;

public class UserMessage {
    /**
     * These constants are the values the type field takes; they are static but not final, so code
     * elsewhere could reassign them.
     */
    public static int TYPE_BLUETOOTH = 0;
    public static int TYPE_INTERNET = 1;
    private Long id;
    private int messageId;
    private String text;
    private java.util.Date date;
    private boolean sentByCurrentUser;
    /**
     * Wrapper Booleans and Integer here may be null, meaning unset, unlike the primitive fields
     * that default to false or 0.
     */
    private Boolean isImage;
    private String imageId;
    private int type;
    private byte[] imageData;
    private Boolean lastMessageInRow;
    private Boolean hasBeenSent;
    private Integer errorCode;
    private Long nearbyUserId;
    /**
     * Not among the constructor arguments, so every new message starts with resent false.
     */
    public boolean resent = false;

    public UserMessage() {
    }

    public UserMessage(Long id) {
        this.id = id;
    }

    /**
     * Sets every field except resent, which keeps its default false.
     */
    public UserMessage(Long id, int messageId, String text, java.util.Date date, boolean sentByCurrentUser, Boolean isImage, String imageId, int type, byte[] imageData, Boolean lastMessageInRow, Boolean hasBeenSent, Integer errorCode, Long nearbyUserId) {
        this.id = id;
        this.messageId = messageId;
        this.text = text;
        this.date = date;
        this.sentByCurrentUser = sentByCurrentUser;
        this.isImage = isImage;
        this.imageId = imageId;
        this.type = type;
        this.imageData = imageData;
        this.lastMessageInRow = lastMessageInRow;
        this.hasBeenSent = hasBeenSent;
        this.errorCode = errorCode;
        this.nearbyUserId = nearbyUserId;
    }
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public boolean getSentByCurrentUser() {
        return sentByCurrentUser;
    }

    public void setSentByCurrentUser(boolean sentByCurrentUser) {
        this.sentByCurrentUser = sentByCurrentUser;
    }

    public Boolean getIsImage() {
        return isImage;
    }

    public void setIsImage(Boolean isImage) {
        this.isImage = isImage;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public Boolean getLastMessageInRow() {
        return lastMessageInRow;
    }

    public void setLastMessageInRow(Boolean lastMessageInRow) {
        this.lastMessageInRow = lastMessageInRow;
    }

    public Boolean getHasBeenSent() {
        return hasBeenSent;
    }

    public void setHasBeenSent(Boolean hasBeenSent) {
        this.hasBeenSent = hasBeenSent;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public Long getNearbyUserId() {
        return nearbyUserId;
    }

    public void setNearbyUserId(Long nearbyUserId) {
        this.nearbyUserId = nearbyUserId;
    }
    
    public void showNotification(View animationSource, LinearLayout ll, String newPageName) {
        // Delegates with a null UserDetailActivity, for callers that have none.
        showNotification(animationSource, ll, null, newPageName);
    }
    
    public void showNotification(View animationSource, LinearLayout ll, UserDetailActivity udActivity, String newPageName) {
        // Alerts only when the global notify flag is on and the message came from the other user;
        // messages this user sent never raise an alert.
        if (DBStorageManager.notifyMessages && !this.getSentByCurrentUser()) {
            // The DBStorageManager instance is obtained through the context of the given layout.
            DBStorageManager dbManager = DBStorageManager.getInstance(ll.getContext());
            NearbyUser nearbyUser = dbManager.findUserById(nearbyUserId);
            // The alert text is the sender's display name, " sent you a Message!", a line break,
            // then the message text, for example "<name> sent you a Message!\nHi".
            MainActivity.showNotification(animationSource, ll, nearbyUser, nearbyUser.getDisplayName() + " sent you a Message!\n" + this.getText(), udActivity, newPageName);
            // The received-message sound plays after the visual alert, under the same condition.
            NotificationManager.getInstance().play(NotificationManager.SoundType.MESSAGE_RECEIVED);
        }
    }
}
