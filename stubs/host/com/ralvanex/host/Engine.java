/*
 * Reads and writes the two files that AICEFARM_LOG and AICEFARM_ANSWERS name. reset deletes both
 * files, answer appends a line to the answers file, and the calls methods split each logged line
 * on tabs.
 */
package com.ralvanex.host;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the start, and used by the tests: the engine stand-in's record and answers
 * (stubs/engine/aicefarm.c), in the files that AICEFARM_LOG and AICEFARM_ANSWERS name.
 */
public final class Engine {
    private Engine() {
    }

    public static void reset() {
        new File(System.getenv("AICEFARM_LOG")).delete();
        new File(System.getenv("AICEFARM_ANSWERS")).delete();
    }

    /** The engine answers value from now on when method is called. */
    public static void answer(String method, String value) throws IOException {
        try (FileWriter w = new FileWriter(System.getenv("AICEFARM_ANSWERS"), true)) {
            w.write(method + " " + value + "\n");
        }
    }

    /** Every call so far, one line each: the method's name and its arguments, tab-separated. */
    public static List<String> calls() throws IOException {
        File log = new File(System.getenv("AICEFARM_LOG"));
        return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    /** The argument lists of the calls of one method, in order. */
    public static List<List<String>> calls(String method) throws IOException {
        List<List<String>> result = new ArrayList<List<String>>();
        for (String line : calls()) {
            List<String> parts = Arrays.asList(line.split("\t", -1));
            if (parts.get(0).equals(method)) {
                result.add(parts.subList(1, parts.size()));
            }
        }
        return result;
    }

    /** The names of the methods called, in order. */
    public static List<String> names() throws IOException {
        List<String> result = new ArrayList<String>();
        for (String line : calls()) {
            result.add(line.split("\t", -1)[0]);
        }
        return result;
    }
}
