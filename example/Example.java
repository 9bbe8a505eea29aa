/*
 * Loads the properties file named by the first argument into an app config, builds a LaunchDarkly
 * source over that config, and stacks a static value, a computed override, the flags and the app
 * config into one composite source. It then reads keys of several types for one user scope, each
 * answered by a different layer, prints them with the merged map of all values, and closes the
 * composite.
 */
import com.vallalor.config.scope.Scope;
import com.vallalor.config.source.CompositeSource;
import com.vallalor.config.source.launchdarkly.LaunchDarklySource;
import com.vallalor.config.source.override.CustomOverride;
import com.vallalor.core.config.PropertiesAppConfig;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/**
 * Reads a few keys of different types for one scope from a static value, an override, LaunchDarkly
 * flags and the application's config. Run with: java -cp CLASSPATH example/Example.java example/app.properties
 */
public class Example {
  public static void main(String[] args) throws Exception {
    Properties properties = new Properties();
    // args[0] is required; without it the program stops with ArrayIndexOutOfBoundsException before
    // anything is built.
    try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
      properties.load(reader);
    }
    PropertiesAppConfig config = new PropertiesAppConfig(properties);

    LaunchDarklySource flags = LaunchDarklySource.builder().withAppConfig(config).withPodName("example-pod").build();
    CompositeSource source = CompositeSource.builder()
        .setStaticValue("greeting", "hello")
        .setOverride(new CustomOverride("timeout.millis") {
          @Override
          public Object resolve(Map<String, Object> formatValues) {
            // getDownstream() reads through the composite, so the seconds come from whichever
            // layer knows that key. With timeout.seconds=30 this yields 30000, which is printed
            // through getLong below.
            return getDownstream().getInt("timeout.seconds", formatValues) * 1000;
          }
        })
        .setLdSource(flags)
        .setAppConfig(config)
        .build();

    Map<String, Object> scope = new Scope().withUserLuid("user-42").withCustom("plan", "premium").toMap();
    System.out.println("new-dashboard (flag, rule on plan) = " + source.getBool("new-dashboard", scope));
    System.out.println("max-uploads (flag)                 = " + source.getInt("max-uploads", scope));
    System.out.println("app.name (app config)              = " + source.getString("app.name", scope));
    System.out.println("cache.enabled (app config)         = " + source.getBool("cache.enabled", scope));
    System.out.println("greeting (static value)            = " + source.getString("greeting", scope));
    System.out.println("timeout.millis (override)          = " + source.getLong("timeout.millis", scope));
    System.out.println("all values for the scope           = " + source.getAllValues(scope));
    source.close();
  }
}
