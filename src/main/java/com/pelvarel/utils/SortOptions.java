/*
 * Holds shared timing constants and enums, plus static helpers that translate between a feed's
 * SortOrder, the options-menu item ids for sorting, the action-bar sort icon, and the order
 * reached by flipping. menuIdForSort and sortForMenuId are inverses for the seven orders that have
 * menu entries; both episode-number orders and DEFAULT map to the default menu item and come back
 * as DEFAULT. The two fromIndex lookups turn an int ordinal back into an enum value, falling back
 * to a default constant instead of throwing.
 */
package com.pelvarel.utils;

import com.pelvarel.app.R;

import java.util.concurrent.TimeUnit;

public class SortOptions
{
    // general utility refs
    public static final String[] resolutionNames = new String[]{"loRes", "medRes", "hiRes", "xhiRes"};

    /**
     * 30 minutes converts to 1,800,000 ms.
     */
    public static final long shortCacheMs = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);
    /**
     * Seconds in a minute: 60.
     */
    public static final int oneMinuteInSeconds = (int)TimeUnit.SECONDS.convert(1, TimeUnit.MINUTES);
    /**
     * 24 hours converts to 86,400,000 ms.
     */
    public static final long oneDayMs = TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
    /**
     * 172,800,000 ms, twice oneDayMs.
     */
    public static final long twoDaysMs = TimeUnit.MILLISECONDS.convert(48, TimeUnit.HOURS);

    /**
     * 3/16 = 0.1875 and 5/32 = 0.15625; unlike the constants above, these fields are not final.
     */
    public static float ratioFirst = 3.0f / 16;
    public static float ratioSecond = 5.0f / 32;

    /**
     * Sort order selection ..
     */
    public enum SortOrder
    {
        DEFAULT,
        PUBLISHED_DATE_ASC,
        PUBLISHED_DATE_DESC,
        FEED_NAME_ASC,
        HEARD_STATUS_ASC_PUBLISHED_DATE_DESC,
        DURATION_ASC_PUBLISHED_DATE_DESC,
        DURATION_DESC_PUBLISHED_DATE_DESC,
        DOWNLOADED_ASC_PUBLISHED_DATE_DESC,
        /**
         * Neither episode-number order has a menu item: menuIdForSort maps them to the default
         * item, and in this file they are produced only by flipSortOrder, from each other.
         */
        EPISODE_NUMBER_ASC_PUBLISHED_DATE_ASC,
        EPISODE_NUMBER_DESC_PUBLISHED_DATE_DESC,
    }

    /**
     * Subscription states ...
     */
    public enum SubscriptionState
    {
        NONE,
        DEPRECATED_TRIAL,
        DEPRECATED_TRIAL_EXPIRED,
        ACTIVE,
        ACTIVE_EXPIRED,
        ACTIVE_EXPIRED_PROMPTED;

        /**
         * Return the enum with the given ordinal value as an integer
         * @param nValue The ordinal value to look for (0-based)
         * @return the SubscriptionState instance or the NONE value if not found
         */
        public static SubscriptionState fromIndex(int nValue) {
            // Negative values throw ArrayIndexOutOfBoundsException, a subclass of the caught type,
            // so both -1 and 6 yield NONE while 3 yields ACTIVE.
            try {
                return SubscriptionState.values()[nValue];
            }
            catch (IndexOutOfBoundsException iaEx) {
            }
            return NONE;
        }
    }

    /**
     * Entry Point tracking
     */
    public enum EntryPoint
    {
        UNKNOWN("Unknown"),
        SHOW_PAGE("Show"),
        FRONT_PAGE("FrontPage"),
        PREMIUM_PAGE("PremiumHome"),
        SETTINGS_PAGE("Settings"),
        URL("URL"),
        AUTO_RENEW("AutoRenew"),
        RESUBSCRIBE("Resubscribe");

        /**
         * Display text returned by getLabel, which can differ from the constant name, e.g.
         * PREMIUM_PAGE carries "PremiumHome".
         */
        private final String label;

        EntryPoint(String stringLabel) {
            label = stringLabel;
        }

        public String getLabel() {
            return label;
        }

        public static EntryPoint fromIndex(int nValue) {
            try {
                // Same fallback as SubscriptionState.fromIndex: 2 gives FRONT_PAGE, while 8 or any
                // negative value gives UNKNOWN.
                return EntryPoint.values()[nValue];
            }
            catch (IndexOutOfBoundsException iaEx) {
            }
            return UNKNOWN;
        }
    }

    /**
     * For feed actions menu - map the sort order to the menu id for that order selection
     * @param order The SortOrder
     * @return The corresponding menuId or menu_text_item_feed_sort_default if none matches
     */
    public static int menuIdForSort(SortOrder order) {
        int id = R.id.menu_text_item_feed_sort_default;

        // A null order is handled as DEFAULT, which, like both episode-number orders, leaves the
        // default menu id in place.
        switch (order != null ? order : SortOrder.DEFAULT) {
            case FEED_NAME_ASC:
                id = R.id.menu_id_feed_sort_feed_asc;
                break;
            case HEARD_STATUS_ASC_PUBLISHED_DATE_DESC:
                id = R.id.menu_id_feed_sort_heard_asc;
                break;
            case DURATION_ASC_PUBLISHED_DATE_DESC:
                id = R.id.menu_id_feed_sort_duration_asc;
                break;
            case DURATION_DESC_PUBLISHED_DATE_DESC:
                id = R.id.menu_id_feed_sort_duration_desc;
                break;
            case DOWNLOADED_ASC_PUBLISHED_DATE_DESC:
                id = R.id.menu_id_feed_sort_downloaded_asc;
                break;
            case PUBLISHED_DATE_ASC:
                id = R.id.menu_id_feed_sort_date_asc;
                break;
            case PUBLISHED_DATE_DESC:
                id = R.id.menu_id_feed_sort_date_desc;
                break;
            case DEFAULT:
            case EPISODE_NUMBER_ASC_PUBLISHED_DATE_ASC:
            case EPISODE_NUMBER_DESC_PUBLISHED_DATE_DESC:
                break;
        }
        return id;
    }

    /**
     * Get the icon for the current sort order
     * @param order The current SortOrder
     * @return The icon resource ID to use
     */
    public static int iconForSort(SortOrder order) {
        // Ascending icon unless a case below switches it.
        int id = R.drawable.ab_icon_feed_sort_asc;

        switch (order != null ? order : SortOrder.DEFAULT) {
            case FEED_NAME_ASC:
            case HEARD_STATUS_ASC_PUBLISHED_DATE_DESC:
            case DURATION_ASC_PUBLISHED_DATE_DESC:
            case DOWNLOADED_ASC_PUBLISHED_DATE_DESC:
            case PUBLISHED_DATE_ASC:
            case EPISODE_NUMBER_DESC_PUBLISHED_DATE_DESC:
                break;
            // These three orders and DEFAULT get the descending icon, and every other order keeps
            // the ascending one; a null order is treated as DEFAULT, so it also shows descending.
            case DURATION_DESC_PUBLISHED_DATE_DESC:
            case PUBLISHED_DATE_DESC:
            case EPISODE_NUMBER_ASC_PUBLISHED_DATE_ASC:
                id = R.drawable.ab_icon_feed_sort_desc;
                break;
            case DEFAULT:
                id = R.drawable.ab_icon_feed_sort_desc;
                break;
        }
        return id;
    }

    /**
     * Get the next sort order when 'flipping' the current sort order
     * @param currentOrder The current order in place
     * @return The calculated new flipped sort order
     */
    public static SortOrder flipSortOrder(SortOrder currentOrder) {
        // Only the duration, episode-number and published-date orders toggle; feed name, heard
        // status and downloaded are returned unchanged. DEFAULT falls to the default branch, so
        // flipping it gives PUBLISHED_DATE_ASC, and flipping again gives PUBLISHED_DATE_DESC.
        switch (currentOrder) {
            case FEED_NAME_ASC:
                return SortOrder.FEED_NAME_ASC;
            case HEARD_STATUS_ASC_PUBLISHED_DATE_DESC:
                return SortOrder.HEARD_STATUS_ASC_PUBLISHED_DATE_DESC;
            case DURATION_ASC_PUBLISHED_DATE_DESC:
                return SortOrder.DURATION_DESC_PUBLISHED_DATE_DESC;
            case DURATION_DESC_PUBLISHED_DATE_DESC:
                return SortOrder.DURATION_ASC_PUBLISHED_DATE_DESC;
            case DOWNLOADED_ASC_PUBLISHED_DATE_DESC:
                return SortOrder.DOWNLOADED_ASC_PUBLISHED_DATE_DESC;
            case EPISODE_NUMBER_ASC_PUBLISHED_DATE_ASC:
                return SortOrder.EPISODE_NUMBER_DESC_PUBLISHED_DATE_DESC;
            case EPISODE_NUMBER_DESC_PUBLISHED_DATE_DESC:
                return SortOrder.EPISODE_NUMBER_ASC_PUBLISHED_DATE_ASC;
            case PUBLISHED_DATE_ASC:
                return SortOrder.PUBLISHED_DATE_DESC;
            case PUBLISHED_DATE_DESC:
            default:
                return SortOrder.PUBLISHED_DATE_ASC;
        }
    }

    /**
     * Reverse of menuIdForSort: the duration-descending menu id returns
     * DURATION_DESC_PUBLISHED_DATE_DESC, while the default item or any unknown id returns DEFAULT.
     */
    public static SortOrder sortForMenuId(int menuId) {
        SortOrder order = SortOrder.DEFAULT;

        switch (menuId) {
            // sort order selections ...
            case R.id.menu_id_feed_sort_date_desc:
                order = SortOrder.PUBLISHED_DATE_DESC;
                break;
            case R.id.menu_id_feed_sort_date_asc:
                order = SortOrder.PUBLISHED_DATE_ASC;
                break;
            case R.id.menu_id_feed_sort_heard_asc:
                order = SortOrder.HEARD_STATUS_ASC_PUBLISHED_DATE_DESC;
                break;
            case R.id.menu_id_feed_sort_downloaded_asc:
                order = SortOrder.DOWNLOADED_ASC_PUBLISHED_DATE_DESC;
                break;
            case R.id.menu_id_feed_sort_duration_asc:
                order = SortOrder.DURATION_ASC_PUBLISHED_DATE_DESC;
                break;
            case R.id.menu_id_feed_sort_duration_desc:
                order = SortOrder.DURATION_DESC_PUBLISHED_DATE_DESC;
                break;
            case R.id.menu_id_feed_sort_feed_asc:
                order = SortOrder.FEED_NAME_ASC;
                break;
            case R.id.menu_text_item_feed_sort_default:
            default:
                break;
        }
        return order;
    }
}
