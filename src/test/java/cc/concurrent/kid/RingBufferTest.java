/*
 * Checks that a RingBuffer of size 3 keeps only the three newest items: after adding 1 to 4, get
 * returns 4 and getAll returns 4, 3, 2. After clear(), get returns null and getAll is empty, and
 * new adds fill it again from empty. Size 0 and null elements are refused.
 */
package cc.concurrent.kid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RingBufferTest {

    @Test
    public void keepsTheLastElementsNewestFirst() {
        RingBuffer<Integer> buffer = new RingBuffer<>(3, true);
        for (int i = 1; i <= 4; i++) {
            buffer.add(i);
        }
        assertEquals(Integer.valueOf(4), buffer.get());
        assertEquals(Arrays.asList(4, 3, 2), buffer.getAll());

        buffer.clear();
        assertNull(buffer.get());
        assertEquals(Collections.emptyList(), buffer.getAll());
        buffer.add(5);
        buffer.add(6);
        assertEquals(Arrays.asList(6, 5), buffer.getAll());
    }

    @Test
    public void refusesBadSizeAndNull() {
        assertThrows(IllegalArgumentException.class, () -> new RingBuffer<Integer>(0, true));
        assertThrows(NullPointerException.class, () -> new RingBuffer<Integer>(1, true).add(null));
    }

}
