/*
 * Records the transformer that MainProcessor.premain registers through a proxy Instrumentation. It
 * then feeds that transformer ComputedCorrelationIdSender, whose correlation ID is built inline,
 * and requires the transformer to hand back the input unchanged.
 */
package com.fendenor.profiler.bytecodecount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fendenor.irf.ComputedCorrelationIdSender;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Project IRIS, from the test bytecodecount-agent.properties.
 */
class MainProcessorTest {

    @Test
    void aClassThatCannotBeRewrittenIsLeftAsItWas() throws Exception {
        List<ClassFileTransformer> transformers = new ArrayList<>();
        // Calls to addTransformer are collected and every call returns null, so premain can run
        // without a JVM agent attach.
        Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Instrumentation.class }, (proxy, method, args) -> {
                    if (method.getName().equals("addTransformer")) {
                        transformers.add((ClassFileTransformer) args[0]);
                    }
                    return null;
                });
        MainProcessor.premain("package=com/fendenor/irf/", instrumentation);
        assertEquals(1, transformers.size());

        byte[] original;
        try (InputStream in = getClass().getResourceAsStream("/com/fendenor/irf/ComputedCorrelationIdSender.class")) {
            original = in.readAllBytes();
        }
        // assertSame rather than assertEquals: the transformer must return the very array it was
        // given, not an equal copy.
        assertSame(original, transformers.get(0).transform(getClass().getClassLoader(),
                "com/fendenor/irf/ComputedCorrelationIdSender", ComputedCorrelationIdSender.class, null, original));
    }
}
