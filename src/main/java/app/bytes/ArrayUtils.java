/*
 * Byte-array equality and hashing helpers that accept null: equality compares element by element,
 * and the hash mixes the length with every byte.
 */
package app.bytes;

public final class ArrayUtils
{
	private ArrayUtils() {
	}
	
    public static boolean arrayEquals(byte[] arrayA, byte[] arrayB)
    {
        boolean equal;

        // Same reference, including both null, counts as equal before any null check.
        if (arrayA == arrayB) {
            equal = true;
        } else if (arrayA == null || arrayB == null) {
            equal = false;
        } else {

            if (arrayA.length == arrayB.length) {
                equal = true;
                for (int i = 0; i != arrayA.length; i++) {
                    if (arrayA[i] != arrayB[i]) {
                        equal = false;
                        break;
                    }
                }
            } else {
                equal = false;
            }
        }
        return equal;
    }

    public static int arrayHash(byte[] array) {
        int hash;
        if (array == null) {
            hash = 0;
        } else {
            int base = 257;
            int index = array.length;
            // Seeding with length plus one makes an empty array hash to 1, not 0 like null; for
            // {1} the loop gives 2 * 257 ^ 1 = 515.
            hash = index + 1;
            while (--index >= 0) {
                hash = hash * base ^ array[index];
            }
        }
        return hash;
    }
}
