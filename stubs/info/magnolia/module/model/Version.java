// Stand-in for the host CMS's module Version: a dotted version of 1 to 3 numbers.
package info.magnolia.module.model;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class Version {

    private final int[] numbers;

    private Version(int[] numbers) {
        this.numbers = numbers;
    }

    public static Version parseVersion(String version) {
        final String[] parts = version.trim().split("\\.");
        if (parts.length > 3) {
            throw new IllegalArgumentException("Not a version: " + version);
        }
        return new Version(Arrays.stream(parts).mapToInt(Integer::parseInt).toArray());
    }

    @Override
    public String toString() {
        return Arrays.stream(numbers).mapToObj(String::valueOf).collect(Collectors.joining("."));
    }
}
