/*
 * Placeholder class in the music fragment package with no members.
 */
package com.galteria.musicfragment;

public class InfinitePagerAdapter {}
