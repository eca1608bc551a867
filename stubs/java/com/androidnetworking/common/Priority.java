// Stand-in for Fast Android Networking's request priorities.
package com.androidnetworking.common;

/**
 * Lacks MEDIUM, IMMEDIATE.
 */
public enum Priority {
    LOW,
    HIGH
}
