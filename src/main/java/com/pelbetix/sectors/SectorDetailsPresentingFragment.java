/*
 * Lets the activity push sector details into a tab and query subtitle visibility.
 */
package com.pelbetix.sectors;

import java.util.Map;

public interface SectorDetailsPresentingFragment
{
    void setDetails(Map<String, Object> details);
    boolean showSubtitle();
}
