/*
 * Mutable record of a user account: id, email, names, photo, premium, trial and subscription
 * flags, counts, sync time, status and postal details, each set and read through accessors with no
 * checks. AccountStatus maps integer status codes to constants, and UserException carries a plain
 * failure message. hashCode is just the id, and toString prints only the id, email, unheard
 * favorites and share count.
 */
package com.pelvarel.api.classes;

import com.pelvarel.utils.SortOptions;

/**
 * This class represents a user account.
 */
public class User {

    private static final String TAG = User.class.getSimpleName();

    public static enum AccountStatus {
        UNKNOWN(-1),
        DISABLED(0),
        ENABLED(1),
        DISABLED_MANUALLY(2)
        ;

        /**
         * Numeric value that fromCode matches against; it differs from the ordinal, since UNKNOWN
         * has ordinal 0 but code -1.
         */
        private int code;
        AccountStatus(int code) {
            this.code = code;
        }

        /**
         * Scans the constants in declaration order and returns the first one with a matching code,
         * or UNKNOWN when none match. For example, fromCode(2) gives DISABLED_MANUALLY and
         * fromCode(7) gives UNKNOWN.
         */
        public static AccountStatus fromCode(int code) {
            AccountStatus status = UNKNOWN;
            for (AccountStatus item : AccountStatus.values()) {
                if (item.code == code) {
                    status = item;
                    break;
                }
            }
            return status;
        }
    }
    
    /**
     * Checked exception that carries only a message string.
     */
    public static final class UserException extends Exception {
        public UserException(String failureDescription) {
            super(failureDescription);
        }
    }
    
    /**
     * The only field hashCode uses; the constructor sets it through setUserId.
     */
    private int userId = 0;

    /**
     * Starts as an empty string rather than null, so toString prints "Email: " with nothing after
     * it until setEmail runs.
     */
    private String email = "";
    /**
     * Holds an enum ordinal, so reordering the constants of SortOptions.SubscriptionState changes
     * what a stored category means.
     */
    private int category = SortOptions.SubscriptionState.NONE.ordinal();
    /**
     * These strings stay null until their setters run, and their getters then return null.
     */
    private String displayName = null;
    private String lastName = null;
    private String photoUrl = null;
    private boolean premium = false;

    private int unheardFavs = 0;

    private int listenCount = 0;
    private int shareCount = 0;
    private int followCount = 0;

    private long lastSyncTime = 0;
    /**
     * A new User starts as DISABLED, not UNKNOWN, until setStatus is called.
     */
    private AccountStatus status = AccountStatus.DISABLED;
    private boolean subscribed = false;
    private boolean pushEnabled = false;
    private boolean trial = false;
    private boolean newUser = false;
    private int rank = 0;

    private String city = null;
    private String country = null;
    private String zipCode = null;
    private String address = null;
    private String bio = null;
    private String website = null;


    /**
     * Only the id is required; every other field keeps the default from its declaration until its
     * setter runs.
     */
    public User(int userId) {
        setUserId(userId);
    }

    // /////////////////////////////////////
    // Getters and setters
    // /////////////////////////////////////

    /**
     * @return The user ID, as an {@code integer}
     */
    public int getUserId() {
        return userId;
    }

    public void setUserId(int _userId) {
        userId = _userId;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public void setStatus(AccountStatus status) {
        this.status = status;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPushEnabled(boolean enabled) {
        this.pushEnabled = enabled;
    }

    public String getEmail() {
        return email;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public int getCategory() {
        return category;
    }

    public void setListenCount(int listenCount) {
        this.listenCount = listenCount;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public String getLastName() {
        return lastName;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public AccountStatus getStatus() {
        return status;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setZipCode(String zipcode) {
        this.zipCode = zipcode;
    }

    public boolean getPushEnabled() {
        return pushEnabled;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, so Users with the same id land in the same hash bucket.
        return userId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean getTrial() {
        return trial;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public boolean getSubscribed() {
        return subscribed;
    }

    public String getWebsite() {
        return website;
    }

    public int getListenCount() {
        return listenCount;
    }

    public int getFollowCount() {
        return followCount;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public int getRank() {
        return rank;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getAddress() {
        return address;
    }

    public String getBio() {
        return bio;
    }

    @Override
    public String toString() {
        // Builds four "label: value" lines, each ending in a newline. For user 42 with default
        // fields the result is "ID: 42\nEmail: \nUnheard Favs: 0\nShare Count: 0\n".
        StringBuilder builder = new StringBuilder();

        builder.append("ID: ");
        builder.append(userId);
        builder.append("\n");

        builder.append("Email: ");
        builder.append(email);
        builder.append("\n");

        builder.append("Unheard Favs: ");
        builder.append(unheardFavs);
        builder.append("\n");

        builder.append("Share Count: ");
        builder.append(shareCount);
        builder.append("\n");

        return builder.toString();
    }

    public boolean getPremium() {
        return premium;
    }

    /** The backend made this account with the request that answered it. */
    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }
}
