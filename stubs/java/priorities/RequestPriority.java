// Stand-in for a networking library's request priorities.
package priorities;

public enum RequestPriority {
    LOW,
    MEDIUM,
    HIGH
}
