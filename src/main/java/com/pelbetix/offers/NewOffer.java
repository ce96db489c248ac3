/*
 * Represents a single offer as an immutable value that is either built once through the nested
 * Builder or recreated from a Parcel. The Builder keeps most values in two name-keyed maps so
 * build can check which required keys were set, and it turns the stored timestamps into Dates. A
 * pickup timestamp of 0 becomes a null pickup date, meaning an immediate pickup. writeToParcel
 * writes the fields in a fixed order, and CREATOR reads them back in that same order through the
 * Builder, which turns the null pickup date back into 0 and back to null again.
 */
package com.pelbetix.offers;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelbetix.lib.android.DateHelper;
import com.pelbetix.lib.android.DistanceFormatter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Offers built by the Builder always have non-null flags, because the Builder holds them as
 * primitives. The time field is null when setTime was never called, and pickupAt is null for an
 * immediate pickup.
 */
public class NewOffer implements Parcelable {
    private final Long id;
    private final Long orderId;
    private final Date expireAt;
    private final String customerName;
    private final String addressFrom;
    private final String addressTo;
    private final Double distance;
    private final Date pickupAt;
    private final Boolean isPublic;
    private final Boolean isDirectlyAssigned;
    private final Long time;
    private final String sectorStartCode;
    private final String sectorStartName;

    private NewOffer(Long id, Long orderId, Date expireAt, String customerName, String addressFrom,
                     String addressTo, Double distance, Date pickupAt, Boolean isPublic,
                     Boolean isDirectlyAssigned, Long time, String sectorStartCode, String sectorStartName) {
        this.id = id;
        this.orderId = orderId;
        this.expireAt = expireAt;
        this.customerName = customerName;
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
        this.distance = distance;
        this.pickupAt = pickupAt;
        this.isPublic = isPublic;
        this.isDirectlyAssigned = isDirectlyAssigned;
        this.time = time;
        this.sectorStartCode = sectorStartCode;
        this.sectorStartName = sectorStartName;
    }

    public Long getId() {
        return id;
    }

    public Long getOrderId() {
        return orderId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getAddressFrom() {
        return addressFrom;
    }

    public String getAddressTo() {
        return addressTo;
    }

    public Double getDistance() {
        return distance;
    }

    /**
     * Hands the raw distance to DistanceFormatter together with the caller's Context and returns
     * its text.
     */
    public String getDistance(Context context) {
        return DistanceFormatter.format(context, distance);
    }

    public Boolean isPublic() {
        return isPublic;
    }

    public Boolean isDirectlyAssigned() {
        return isDirectlyAssigned;
    }

    /**
     * True when the Builder was given a pickup timestamp of 0, since build turns that into a null
     * date.
     */
    public boolean pickupTimeIsImmediately() {
        return pickupAt == null;
    }

    public Date getPickupAt() {
        return pickupAt;
    }

    public Date getExpireAt() {
        return expireAt;
    }

    /**
     * Returns the gap between the expiry timestamp minus 2 and now, which is negative past expiry.
     * For example, expiry 1000 and now 990 give 998 - 990 = 8.
     */
    public long getSecondsLeft() {
        long now = DateHelper.timestamp();
        // Both timestamps come from DateHelper.timestamp, so the subtraction works in the same
        // units as the expiry example above.
        return (DateHelper.timestamp(getExpireAt()).longValue() - 2L) - now;
    }

    /**
     * An offer built without the optional time gives 0, as GcmIntentService reads a missing one.
     */
    public long getTimeToPickUpAddress() {
      return time == null ? 0 : time;
    }

    public String getSectorStartCode() {
      return sectorStartCode;
    }

    public String getSectorStartName() {
      return sectorStartName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values are read back by position, so this write order must match the reads in
        // CREATOR exactly; a field added here needs a read at the same place there.
        dest.writeLong(getId());
        dest.writeLong(getOrderId());
        dest.writeLong(DateHelper.timestamp(getExpireAt()));

        dest.writeString(getCustomerName());
        dest.writeString(getAddressFrom());
        dest.writeString(getAddressTo());
        dest.writeDouble(getDistance());

        // 0 marks an immediate pickup
        if (pickupAt == null) {
            dest.writeLong(0);
        } else {
            dest.writeLong(DateHelper.timestamp(getPickupAt()));
        }

        // Each flag is written as 1 or 0 and read back with a comparison to 1.
        dest.writeInt(isPublic() ? 1 : 0);
        dest.writeInt(isDirectlyAssigned() ? 1 : 0);

        // A null time is written as 0, so an offer recreated from the parcel holds 0 rather than
        // null, and this getter returns the same value for both.
        dest.writeLong(getTimeToPickUpAddress());

        dest.writeString(sectorStartCode);
        dest.writeString(sectorStartName);
    }

    public static final Parcelable.Creator<NewOffer> CREATOR
            = new Parcelable.Creator<NewOffer>() {
        public NewOffer createFromParcel(Parcel in) {
            // setPickupAt receives the 0 written for an immediate pickup, and build maps it back
            // to a null date. setTime is always called here, so the recreated offer never has a
            // null time.
            return new Builder().setId(in.readLong())
                    .setOrderId(in.readLong())
                    .setExpireAt(in.readLong())
                    .setCustomerName(in.readString())
                    .setAddressFrom(in.readString())
                    .setAddressTo(in.readString())
                    .setDistance(in.readDouble())
                    .setPickupAt(in.readLong())
                    .setPublic(in.readInt() == 1)
                    .setDirectlyAssigned(in.readInt() == 1)
                    .setTime(in.readLong())
                    .setSectorStartCode(in.readString())
                    .setSectorStartName(in.readString())
                    .build();
        }

        public NewOffer[] newArray(int size) {
            return new NewOffer[size];
        }
    };

    /**
     * Distance defaults to 0 and both flags default to false. Every other value lives in a map, so
     * presence is tested by key and not by a null check.
     */
    public static class Builder {
        private Double distance = 0d;
        private boolean isPublic = false;
        private boolean isDirectlyAssigned = false;

        /**
         * Each map holds at most five keys. HashMap rounds a capacity of 5 up to 8, so all five
         * fit without a resize.
         */
        private final Map<String, Long> numbers = new HashMap<String, Long>(5);
        private final Map<String, String> texts = new HashMap<String, String>(5);

        public Builder setId(Long id) {
            // Storing a null value still creates the key, so a null id passes the required-field
            // check.
            numbers.put("id", id);
            return this;
        }

        public Builder setOrderId(Long id) {
            numbers.put("orderId", id);
            return this;
        }

        public Builder setExpireAt(Long timestamp) {
            numbers.put("expireAt", timestamp);
            return this;
        }

        public Builder setCustomerName(String name) {
            texts.put("customerName", name);
            return this;
        }

        public Builder setAddressFrom(String from) {
            texts.put("addressFrom", from);
            return this;
        }

        public Builder setAddressTo(String to) {
            texts.put("addressTo", to);
            return this;
        }

        public Builder setDistance(Double distance) {
            this.distance = distance;
            return this;
        }

        /**
         * Pass 0 for an immediate pickup. Any other value is converted to a Date in build.
         */
        public Builder setPickupAt(Long timestamp) {
            numbers.put("pickupAt", timestamp);
            return this;
        }

        public Builder setPublic(boolean isPublic) {
            this.isPublic = isPublic;
            return this;
        }

        public Builder setDirectlyAssigned(boolean isDirectlyAssigned) {
            this.isDirectlyAssigned = isDirectlyAssigned;
            return this;
        }

        /**
         * Takes a primitive long, so the stored entry is never null and time is only missing when
         * this is never called.
         */
        public Builder setTime(long time) {
            numbers.put("time", time);
            return this;
        }

        public Builder setSectorStartCode(String sectorStartCode) {
            texts.put("sectorStartCode", sectorStartCode);
            return this;
        }

        public Builder setSectorStartName(String sectorStartName) {
            texts.put("sectorStartName", sectorStartName);
            return this;
        }

        public NewOffer build() {
            // Runs first so that getExpireAt and getPickupAt only look up keys that are known to
            // be present.
            checkFields();

            return new NewOffer(
                    numbers.get("id"),
                    numbers.get("orderId"),
                    getExpireAt(),
                    texts.get("customerName"),
                    texts.get("addressFrom"),
                    texts.get("addressTo"),
                    distance,
                    getPickupAt(),
                    isPublic,
                    isDirectlyAssigned,
                    numbers.get("time"),
                    texts.get("sectorStartCode"),
                    texts.get("sectorStartName")
            );
        }

        private void checkFields() {
            if (doesNotContainAllRequiredFields()) {
                throw new IllegalStateException("Missing a required field for a new offer object");
            }
        }

        private Date getPickupAt() {
            Long timestamp = numbers.get("pickupAt");
            // A boxed value is compared with 0L by value, so a timestamp of 0 gives null and, for
            // example, a timestamp of 1500 is converted to a Date.
            return timestamp.equals(0L)
                    ? null
                    : DateHelper.dateFromProperTimestamp(timestamp);
        }

        private Date getExpireAt() {
            Long timestamp = numbers.get("expireAt");
            // Unlike pickup, expiry has no special value, so even a timestamp of 0 is converted to
            // a Date.
            return DateHelper.dateFromProperTimestamp(timestamp);
        }

        private boolean doesNotContainAllRequiredFields() {
            // Seven keys are required. Distance, the flags, time and both sector fields are
            // optional and may be left at their defaults or missing.
            return !numbers.containsKey("id")
                || !numbers.containsKey("orderId")
                || !numbers.containsKey("expireAt")
                || !texts.containsKey("customerName")
                || !texts.containsKey("addressFrom")
                || !texts.containsKey("addressTo")
                || !numbers.containsKey("pickupAt");
        }
    }
}
