/*
 * Plain mutable holder for a heading, subheading, icon and link URLs, a summary and a list of
 * feature items that starts empty.
 */
package app.model;

import com.jalriro.base.core.dto.FeatureItem;

import java.util.LinkedList;
import java.util.List;

public class FeatureBundle {
    public String heading;
    public String subheading;
    public String iconUrl;
    public String linkUrl;
    public String summary;
    public List<FeatureItem> features = new LinkedList<>();
}
