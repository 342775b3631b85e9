package com.jalriro.base.core.dto;

/**
 * One premium feature of the config's app info, shown by the premium prompt.
 */
public class FeatureItem {
    public String title;
    public String description;
}
