/*
 * Holds one recent-conversation entry: a counter, created and last dates, a description, the last
 * message and last user, and the members array. It also carries profile, recent, user and group
 * ids plus int type and isProtected values. Fields are set only by the constructors and read
 * through getters. After construction, only the members array can still change, through the
 * reference that getMembers returns.
 */
package me.tordatix.speakon.structures;

public class Recent {

    /**
     * Leaves every field at its default (null or 0).
     */
    public Recent() {
    }

    /**
     * The members array is stored by reference, not copied.
     */
    public Recent(int counter, String createdAt, String date, String description, Message lastMessage, String lastUser, String[] members, String profileId, String recentId, String userId, String groupId, int type, int isProtected) {
        this.counter = counter;
        this.createdAt = createdAt;
        this.date = date;
        this.description = description;
        this.lastMessage = lastMessage;
        this.lastUser = lastUser;
        this.members = members;
        this.profileId = profileId;
        this.recentId = recentId;
        this.userId = userId;
        this.groupId = groupId;
        this.type = type;
        this.isProtected = isProtected;
    }

    /**
     * Same as the constructor above without lastMessage, so getLastMessage returns null for
     * entries built this way.
     */
    public Recent(int counter, String createdAt, String date, String description, String lastUser, String[] members, String profileId, String recentId, String userId, String groupId, int type, int isProtected) {
        this.counter = counter;
        this.createdAt = createdAt;
        this.date = date;
        this.description = description;
        this.lastUser = lastUser;
        this.members = members;
        this.profileId = profileId;
        this.recentId = recentId;
        this.userId = userId;
        this.groupId = groupId;
        this.type = type;
        this.isProtected = isProtected;
    }

    private int counter;

    private String date;

    private String description;

    private Message lastMessage;

    private String lastUser;

    private String[] members;

    private String profileId;

    private String recentId;

    private String userId;

    private String groupId;

    private int type;

    private int isProtected;

    private String createdAt;

    public int getCounter() {
        return counter;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public String getLastUser() {
        return lastUser;
    }

    /**
     * Returns the stored array itself, so writing into it changes this Recent.
     */
    public String[] getMembers() {
        return members;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getRecentId() {
        return recentId;
    }

    public String getUserId() {
        return userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getType() {
        return type;
    }

    public int getIsProtected() {
        return isProtected;
    }

    public String getCreatedAt(){
        return  createdAt;
    }
}
