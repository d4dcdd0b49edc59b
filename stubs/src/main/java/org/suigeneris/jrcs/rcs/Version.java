// Stand-in for JRCS: a revision number such as 1.4.
package org.suigeneris.jrcs.rcs;

/**
 * A revision number, its parts separated by dots.
 */
public class Version implements Comparable<Version>
{
    private final int[] numbers;

    public Version(String version)
    {
        String[] parts = version.split("\\.");
        numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i].trim());
        }
    }

    @Override
    public int compareTo(Version other)
    {
        for (int i = 0; i < Math.min(numbers.length, other.numbers.length); i++) {
            if (numbers[i] != other.numbers[i]) {
                return Integer.compare(numbers[i], other.numbers[i]);
            }
        }
        return Integer.compare(numbers.length, other.numbers.length);
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof Version) && (compareTo((Version) other) == 0);
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < numbers.length; i++) {
            text.append((i == 0) ? "" : ".").append(numbers[i]);
        }
        return text.toString();
    }
}
