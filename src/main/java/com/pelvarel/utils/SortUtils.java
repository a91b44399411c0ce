package com.pelvarel.utils;

/**
 * Sort helpers for the episode list menus. The menu mapping itself lives in SortOptions.
 */
public class SortUtils
{
    /**
     * The sort an edited list falls back to; maps onto SortOptions.SortOrder by name.
     */
    public enum Sort
    {
        DEFAULT;

        public SortOptions.SortOrder toSortOrder()
        {
            return SortOptions.SortOrder.valueOf(name());
        }
    }

    public static int menuItemIdFor(SortOptions.SortOrder order)
    {
        return SortOptions.menuIdForSort(order);
    }

    public static SortOptions.SortOrder sortForMenuItem(int menuItemId)
    {
        return SortOptions.sortForMenuId(menuItemId);
    }
}
