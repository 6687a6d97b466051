/*
 * Stand-in for ViewPagerIndicator's IconPagerAdapter (the served apklib does not compile against
 * today's Android API): a pager adapter that gives each page an icon.
 */
package com.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
