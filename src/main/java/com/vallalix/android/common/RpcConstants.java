package com.vallalix.android.common;

/**
 * Shared by the RPC servers; holds no constant that the Java side reads.
 */
public interface RpcConstants {
}
