// Stand-in for the host CMS's product descriptor reader: reads product.properties beside this class.
package info.magnolia.cms.pddescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ProductDescriptorExtractor {

    private final Properties descriptor = new Properties();

    public ProductDescriptorExtractor() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("product.properties")) {
            descriptor.load(in);
        }
    }

    public String get(String key) {
        return descriptor.getProperty(key);
    }
}
