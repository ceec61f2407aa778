/*
 * Checks the static country tables: 239 entries, and lookups by dial code, lowercase ISO code and
 * name.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountryListTest {

    @Test
    public void findsACountryByDialCodeIsoCodeAndName() {
        assertEquals(239, CountryList.countries.size());
        assertEquals("Bangladesh", CountryList.countriesByDialCode.get("880").name);
        Country germany = CountryList.countriesByIsoCode.get("de");
        assertEquals("49", germany.dialCode);
        assertEquals("DE", germany.isoCode);
        // ISO keys are lowercase even though each country stores its ISO code in uppercase, so
        // "DE" finds nothing.
        assertNull(CountryList.countriesByIsoCode.get("DE"));
        assertEquals("BD", CountryList.countriesByName.get("Bangladesh").isoCode);
    }
}
