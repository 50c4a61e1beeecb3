package com.lanribex.lib.standardization;

/**
 * Enum representation of the different measurement systems: metric, imperial, etc.
 */
public enum SystemOfMeasurement
{
    METRIC,
    IMPERIAL,
    IMPERIAL_US_SURVEY;

    /**
     * Get the SystemOfMeasurement from its name.
     * @param name the name of the system.
     * @return the SystemOfMeasurement object, or null if name does not match an existing SystemOfMeasurement.
     */
    public static SystemOfMeasurement fromName(String name)
    {
        // Unlike valueOf, a null or unknown name returns null instead of throwing. Matching is
        // exact and case-sensitive.
        if(name == null)
        {
            return null;
        }
        switch(name)
        {
            case "METRIC":
                return METRIC;
            case "IMPERIAL":
                return IMPERIAL;
            case "IMPERIAL_US_SURVEY":
                return IMPERIAL_US_SURVEY;
        }
        return null;
    }
}
