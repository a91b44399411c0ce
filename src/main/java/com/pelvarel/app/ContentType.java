/*
 * Lists content kinds; while the fragment's kind is UNKNOWN, its broadcast receiver ignores every
 * action.
 */
package com.pelvarel.app;

enum ContentType
{
  UNKNOWN,  PLAYER,  EPISODE,  FEED,  STATION;
}
