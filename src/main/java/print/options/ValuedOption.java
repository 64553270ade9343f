/*
 * Common contract through which the option enums expose their integer code via getValue.
 */
package print.options;

public interface ValuedOption {

	int getValue();
}
