package tv.vhx.api;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the customer lookup by e-mail for a product.
 */
public class BrandedLogin {
    /**
     * Fields stay null when the answer leaves them out.
     */
    @SerializedName("email") public String email;
    @SerializedName("name") public String name;
}
