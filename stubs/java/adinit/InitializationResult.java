// Stand-in for an ads SDK's initialization result (plain: initialization always completes).
package adinit;

public class InitializationResult {
}
