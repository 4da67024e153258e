package com.getjar.sdk;

/**
 * Stand-in for the GetJar SDK's class of this name, which can't be had here; MainNews only names
 * it as a field type.
 */
public class GetJarContext {
}
