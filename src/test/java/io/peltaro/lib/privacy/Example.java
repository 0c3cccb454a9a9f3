/*
 * Demonstrates a processor with one key filter and one value filter, both sanitizing, run over
 * command-line pairs such as password=abc, with the result printed.
 */
package io.peltaro.lib.privacy;

import io.peltaro.lib.entity.proto.Datapoint;

import java.util.HashMap;
import java.util.Map;

/**
 * The README's example: puts each key=value argument into a datapoint's input, processes it and prints it.
 */
public class Example {

    public static void main(String[] args) {
        Map<String, PrivacyFilter> filter = new HashMap<>();
        filter.put("password", new PrivacyFilter("key", "pass.*", true));
        filter.put("email", new PrivacyFilter("value", "[\\w.+-]+@[\\w-]+\\.[\\w.]+", true));
        PrivacyProcessor processor = new PrivacyProcessor("my-salt", filter, true);

        Datapoint.Builder builder = Datapoint.newBuilder();
        for (String arg : args) {
            // The limit of 2 keeps any later '=' in the value, so "a=b=c" gives key "a" and value
            // "b=c". An argument with no '=' gets an empty value.
            String[] keyValue = arg.split("=", 2);
            builder.putInput(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        System.out.println(processor.process(builder).build());
    }
}
