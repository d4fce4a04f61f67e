/*
 * Checks the validator's length rules: a phone number needs exactly 11 characters and a code
 * exactly six, and null or empty input fails.
 */
package com.weltezo.android.util;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InputValidatorTest {

    @Test
    public void phoneHasElevenCharactersAndCodeSix() {
        assertTrue(InputValidator.isPhoneNumber("13800001111"));
        // Ten and twelve characters, one either side of eleven, must both be rejected.
        assertFalse(InputValidator.isPhoneNumber("1380000111"));
        assertFalse(InputValidator.isPhoneNumber("138000011112"));
        assertFalse(InputValidator.isPhoneNumber(null));
        assertTrue(InputValidator.isVerifyCode("123456"));
        assertFalse(InputValidator.isVerifyCode("12345"));
        assertFalse(InputValidator.isVerifyCode(""));
        assertFalse(InputValidator.isVerifyCode(null));
    }
}
