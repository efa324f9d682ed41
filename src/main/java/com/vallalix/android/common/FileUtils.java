package com.vallalix.android.common;

/**
 * commons-io's file helpers under the name the project uses.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {
}
