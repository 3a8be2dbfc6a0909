package com.rennenix.munitbluelibs;

import com.rennenix.moride.Helpers;

/**
 * The older code's name for the shared hex helpers.
 */
public class Helper extends Helpers {
}
