/*
 * Checks that getMessage1 fills the one parameter of XQE-0209 from the bundle, prefixed by its
 * code.
 */
package oracle.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XQMesgTest {

    @Test
    void readsMessageWithParameterFromBundle() {
        assertEquals("XQE-0209: variable x is not declared",
                     XQMesg.getInstance().getMessage1("XQE-0209", "x"));
    }
}
