package com.pelbetix;

public class Constants {

    /**
     * ISO 4217 numeric code of the Czech koruna.
     */
    public static final Integer CURRENCY_CODE_CZK = 203;

    public static final String[] EMPTY_STRINGS_ARRAY = new String[0];

}
