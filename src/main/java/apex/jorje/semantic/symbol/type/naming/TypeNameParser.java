/*
 * Parses a type name string with generic arguments into a tree of TypeName nodes. It accepts
 * either the bytecode form, delimited by "$$l", "$$c" and "$$r", or the Apex form, delimited by
 * "<", "," and ">". Each static entry point builds a fresh parser and calls parse. Parse reads one
 * identifier, has the form's Splitter break it into namespace, enclosing name and class name, then
 * recurses once per type argument. The recursive calls share the cursor and the nesting depth, so
 * an inner call can stop on a separator or closer and leave it for its caller to consume.
 */
package apex.jorje.semantic.symbol.type.naming;

import apex.common.base.ObjectHash;
import apex.jorje.semantic.common.SfdcCalled;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.MoreLists;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class TypeNameParser {

    private interface Splitter {
        TypeName.Info split(String name);
    }

    private static class BytecodeNameSplitter implements Splitter {

        private static final Splitter INSTANCE = new BytecodeNameSplitter();

        private String nextString(String name, char delimiter, int index) {
            int delimIndex = name.indexOf(delimiter, index);
            return delimIndex != -1 ? name.substring(index, delimIndex) : "";
        }

        /**
         * For "ns/Outer$Inner", the namespace "ns" moves index to 3 and no second '/' follows. The
         * '$' then gives enclosing name "Outer" and index 9, and the class name is the rest,
         * "Inner". With no '/' the namespace is empty, and with no '$' the enclosing name is null.
         */
        @Override
        public TypeName.Info split(String name) {
            assert !Strings.isNullOrEmpty(name): "asked to parse an empty name";

            int index = 0;

            String namespace = nextString(name, '/', index);
            if (!namespace.isEmpty()) {
                index += namespace.length() + 1;
                // a second '/'-terminated segment replaces the first as the namespace
                String next = nextString(name, '/', index);
                if (!next.isEmpty()) {
                    namespace = next;
                    index += namespace.length() + 1;
                }
            }

            String enclosingName = nextString(name, '$', index);
            if (!enclosingName.isEmpty()) {
                index += enclosingName.length() + 1;
            } else {
                enclosingName = null;
            }

            String className = name.substring(index);
            return new TypeName.Info(namespace, enclosingName, className);
        }
    }

    private static class ApexNameSplitter implements Splitter {
        private static final Splitter INSTANCE = new ApexNameSplitter();

        private static final Pattern APEX_NAME = Pattern.compile("((\\w+)\\.)?((\\w+)\\.)?(\\w+)");

        /**
         * find takes the first run of up to three dot-separated word segments, as groups 2, 4 and
         * 5. The optional groups are greedy, so "Outer.Inner" gives namespace "Outer", no
         * enclosing name and class "Inner". An identifier with no word character, such as the
         * empty one read before a leading '<', gives null.
         */
        @Override
        public TypeName.Info split(String name) {
            Matcher m = APEX_NAME.matcher(name);
            if (m.find()) {
                String ns = MoreObjects.firstNonNull(m.group(2), "");
                return new TypeName.Info(ns, m.group(4), m.group(5));
            }

            return null;
        }

    }

    /**
     * The Apex delimiters fall outside this set, but the bytecode delimiters are made of '$' and
     * letters, so identifier must also stop on them explicitly.
     */
    private static final CharMatcher IDENTIFIER =
            CharMatcher.inRange('0', '9')
                    .or(CharMatcher.is('/'))
                    .or(CharMatcher.is('_'))
                    .or(CharMatcher.is('.'))
                    .or(CharMatcher.is('$'))
                    .or(CharMatcher.inRange('a', 'z'))
                    .or(CharMatcher.inRange('A', 'Z'));

    public static class TypeName {

        public static class Info {
            private final String namespace;
            private final String enclosingName;
            private final String className;

            private Info(String namespace, String enclosingName, String className) {
                this.namespace = namespace;
                this.enclosingName = enclosingName;
                this.className = className;
            }

            public String getTopLevelName() {
                return MoreObjects.firstNonNull(enclosingName, className);
            }

            public String getNamespace() {
                return namespace;
            }

            public String getEnclosingName() {
                return enclosingName;
            }

            public String getClassName() {
                return className;
            }
        }

        private final Info info;
        private final String name;
        private final List<TypeName> arguments;

        /**
         * Nodes built here have null Info, yet they still equal parsed nodes with the same name
         * and arguments, because equals and hashCode ignore Info.
         */
        @VisibleForTesting
        public TypeName(String name, TypeName... arguments) {
            this(null, name, MoreLists.asImmutableList(arguments));
        }

        private TypeName(Info info, String name, List<TypeName> arguments) {
            this.info = info;
            this.name = name;
            this.arguments = arguments;
        }

        @Override
        public int hashCode() {
            return ObjectHash.hash(name, arguments);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            TypeName typeName = (TypeName) o;
            return Objects.equals(name, typeName.name) && Objects.equals(arguments, typeName.arguments);
        }

        @Override
        public String toString() {
            return TypeNameUtil.createBytecodeName(
                name,
                arguments.stream()
                    .map(Object::toString)
                    .collect(Collectors.toList())
            );
        }

        public Info getInfo() {
            return info;
        }

        public String getName() {
            return name;
        }

        public List<TypeName> getArguments() {
            return arguments;
        }

    }

    private final String typeName;
    private final String separator;
    private final String left;
    private final String right;

    private final Splitter splitter;

    /**
     * Shared by all recursive parse calls; at zero, a closer or separator that the current call
     * did not open is an error.
     */
    private int depth;
    private int index = 0;

    /** Create a new parser instance. */
    private TypeNameParser(String typeName, Splitter splitter, String separator, String left, String right) {
        this.typeName = typeName;
        this.splitter = splitter;
        this.depth = 0;
        this.separator = separator;
        this.left = left;
        this.right = right;
    }

    /** Parse a bytecode name. */
    @SfdcCalled
    public static TypeName parseBytecodeName(String s) {
        return new TypeNameParser(
            s, BytecodeNameSplitter.INSTANCE, "$$c", "$$l", "$$r").parse();
    }

    /** Parse an apex name. */
    @SfdcCalled
    public static TypeName parseApexName(String name) {
        return new TypeNameParser(
            name, ApexNameSplitter.INSTANCE, ",", "<", ">").parse();
    }

    /**
     * Collects identifier characters until a delimiter starts at the cursor; for "Map$$lString$$r"
     * it stops at index 3. It returns an empty string when the cursor is already on a delimiter.
     */
    private String identifier() {
        StringBuilder buf = new StringBuilder();
        while (index < typeName.length() && IDENTIFIER.matches(typeName.charAt(index))) {
            if (isDelimiter(left) || isDelimiter(right) || isDelimiter(separator)) {
                break;
            }
            buf.append(typeName.charAt(index));
            index++;
        }
        return buf.toString();
    }

    private boolean isDelimiter(String s) {
        return typeName.regionMatches(index, s, 0, s.length());
    }

    /**
     * finalArg records that this call opened an argument list; from then on, separators and the
     * closer belong to it and are consumed. Otherwise they end a nested argument and are left in
     * place. For "A<B,C>", A consumes '<' and parses B, and B stops at ','. A then consumes ','
     * and parses C, C stops at '>' and lowers depth, and A consumes '>'.
     */
    private TypeName parse() {
        ImmutableList.Builder<TypeName> args = ImmutableList.builder();
        String id = identifier();
        TypeName.Info info = splitter.split(id);

        boolean finalArg = false;
        while (index < typeName.length()) {
            if (isDelimiter(left)) {
                index += left.length();
                finalArg = true;
                depth++;
                args.add(parse());
            } else if (isDelimiter(right)) {
                if (finalArg) {
                    index += right.length();
                    break;
                } else if (depth > 0) {
                    depth--;
                    break;
                } else {
                    throw new IllegalArgumentException("Invalid type name: " + typeName);
                }
            } else if (isDelimiter(separator)) {
                if (finalArg) {
                    index += separator.length();
                    args.add(parse());
                } else if (depth > 0) {
                    break;
                } else {
                    throw new IllegalArgumentException("Invalid type name: " + typeName);
                }
            } else {
                // A character that is neither an identifier character nor a delimiter, such as the
                // space in "A B", makes the name invalid.
                throw new IllegalArgumentException("Invalid type name: " + typeName);
            }
        }

        return new TypeName(info, id, args.build());
    }

}
