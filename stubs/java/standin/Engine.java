// Stand-in for the native engine, Java side: stubs/engine/verde.c (libverde.so) reports every native
// call here; it prints "engine <- Name(args)" and keeps the call in `calls` for tests to read.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Engine {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public static void record(String name, Object[] args) {
        String all = Arrays.toString(args);
        String s = name + "(" + all.substring(1, all.length() - 1) + ")";
        calls.add(s);
        System.out.println("engine <- " + s);
    }
}
