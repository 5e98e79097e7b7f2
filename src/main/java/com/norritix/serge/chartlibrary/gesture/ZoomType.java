package com.norritix.serge.chartlibrary.gesture;

// Mirror of hellocharts' ZoomType enum (final there); the views map it by name.
public enum ZoomType { HORIZONTAL, VERTICAL, HORIZONTAL_AND_VERTICAL }
