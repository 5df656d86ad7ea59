// Stand-in for cling's org.fourthline.cling.model.meta.ManufacturerDetails (not served by any
// registry): only the members the app and the other stand-ins call.
package org.fourthline.cling.model.meta;

public class ManufacturerDetails {
    private final String manufacturer;

    public ManufacturerDetails(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getManufacturer() {
        return manufacturer;
    }
}
