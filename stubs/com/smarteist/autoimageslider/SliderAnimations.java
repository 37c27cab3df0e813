/* Stand-in for the autoimageslider enum (library not served): the value the app passes. */
package com.smarteist.autoimageslider;

/**
 * Only one of the library's many transforms.
 */
public enum SliderAnimations { SIMPLETRANSFORMATION }
