package com.vallalix.android.common;

/**
 * commons-io's stream helpers under the name the project uses.
 */
public class IOUtils extends org.apache.commons.io.IOUtils {
}
