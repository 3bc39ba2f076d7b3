package com.veldatro.plugins.utilities;

/**
 * Implemented by both spinners. It holds no constants that anything reads.
 */
public interface RGDebugTags {
}
