/*
 * An immutable record of one SIM: carrier name, country ISO and phone number, stored as SimUtil
 * passes them, with no check on any field.
 */
package simdata;

public final class SimInfo {
    private final String carrierName;
    private final String countryIso;
    private final String number;

    public SimInfo(String carrierName, String countryIso, String number) {
        this.carrierName = carrierName;
        this.countryIso = countryIso;
        this.number = number;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public String getNumber() {
        return number;
    }
}
