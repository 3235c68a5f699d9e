/*
 * Prepares the Android resources and classes that a plain JVM build needs before compiling, and
 * skips all of it when a stamp file is newer than every watched input. main unpacks each AAR with
 * unzip, merges its jars into target/classes, and gathers the manifest packages and macro
 * definitions of libraries that carry resources. It then passes the app's res to pin and each
 * library's res to rewrite, and builds one aapt command from all the resulting directories. The
 * helpers find, copy and delete share one sorted walk over regular files. The stamp is written
 * last, so a failure anywhere makes the next run start over.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec, initialize phase) from the project root: unpacks the AARs that
 * copy-dependencies put in target/aars (classes into target/classes, res into target/aar-res with
 * the rewrites Debian's aapt needs), pins the checked-in R.java ids with a generated public.xml,
 * then runs aapt to make target/resources.ap_ and the libraries' R classes.
 */
public class Prep {
    /**
     * The path is relative, so every output resolves against the current working directory.
     */
    static final Path T = Paths.get("target");

    public static void main(String[] args) throws Exception {
        Path stamp = T.resolve("prep.stamp");
        // The run is skipped only when the stamp exists and every file under these roots is older
        // than it. A root that does not exist adds nothing, because find returns an empty list for
        // it.
        if (Files.exists(stamp) && newest(Paths.get("src/main/res"), Paths.get("src/main/AndroidManifest.xml"),
                Paths.get("pom.xml"), Paths.get("src/main/java/com/sybetro/sigflare/R.java"), Paths.get("src/build")) < Files.getLastModifiedTime(stamp).toMillis()) {
            return;
        }
        // Macro names map to their trimmed bodies and are pooled across all libraries, so one
        // library's res can use a macro that another defines. When two AARs define the same name,
        // the later one in sorted order wins.
        Map<String, String> macros = new HashMap<>();
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // Both directories are cleared up front so that library res or R classes left by an
        // earlier run cannot reach aapt.
        delete(T.resolve("aar-res"));
        delete(T.resolve("generated-r"));
        List<Path> aars;
        // Sorting keeps the order of the -S arguments, the macro overwrites and the jar overwrites
        // the same from run to run.
        try (Stream<Path> s = Files.list(T.resolve("aars"))) { aars = s.sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = T.resolve("aar").resolve(name);
            // Clearing the unpack directory first matters because unzip overwrites entries but
            // never removes files that an older copy of the AAR had.
            delete(out);
            unzip(aar, out);
            // Every jar inside the AAR is merged into the one classes directory, and an entry of
            // the same name from a later jar replaces the earlier one.
            for (Path jar : find(out, p -> p.toString().endsWith(".jar"))) unzip(jar, T.resolve("classes"));
            Path res = out.resolve("res");
            Path rTxt = out.resolve("R.txt");
            boolean hasRes = Files.isDirectory(res);
            // Only libraries with res or a non-empty R.txt get their package passed to
            // --extra-packages, so only those get an R class. Reading the manifest throws if the
            // AAR has none.
            if (hasRes || (Files.exists(rTxt) && Files.size(rTxt) > 0)) {
                // The first package attribute found in the manifest text is used; if none is
                // found, that library simply gets no R class.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(out.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
            if (hasRes) {
                for (Path f : find(res, p -> p.toString().endsWith(".xml"))) {
                    // The pattern only matches macro bodies that contain no nested tag, because
                    // the body is matched with [^<]*.
                    Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(f));
                    while (m.find()) macros.put(m.group(1), m.group(2).trim());
                }
                resDirs.add(res);
            }
        }
        List<String> resArgs = new ArrayList<>();
        Path appRes = T.resolve("app-res");
        delete(appRes);
        copy(Paths.get("src/main/res"), appRes);
        // The app's res is copied into target before pin writes its extra values files there, so
        // src/main/res itself is never written to.
        pin(appRes);
        // The app's directory comes first in the -S list; aapt gives the leftmost directory
        // precedence, so app resources override library resources of the same name.
        resArgs.add("-S"); resArgs.add(appRes.toString());
        for (Path res : resDirs) {
            // The copy is named after the AAR's unpack directory, which is unique per AAR.
            Path dst = T.resolve("aar-res").resolve(res.getParent().getFileName());
            rewrite(res, dst, macros);
            resArgs.add("-S"); resArgs.add(dst.toString());
        }
        Files.createDirectories(T.resolve("generated-r"));
        // framework-res 29 has no "specialUse" service type; Robolectric reads the manifest itself.
        Files.writeString(T.resolve("AndroidManifest.xml"), Files.readString(Paths.get("src/main/AndroidManifest.xml"))
                .replace("android:foregroundServiceType=\"specialUse\"", ""));
        // -m writes the R sources into package directories under -J. --auto-add-overlay lets later
        // -S directories add new resources instead of only overriding existing ones.
        // --extra-packages makes aapt emit an R class with the same ids for each collected library
        // package.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", T.resolve("AndroidManifest.xml").toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", T.resolve("resources.ap_").toString(), "-J", T.resolve("generated-r").toString(),
                "--extra-packages", String.join(":", packages)));
        cmd.addAll(resArgs);
        // inheritIO sends aapt's output to the build log. A non-zero exit throws before the stamp
        // is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The checked-in R.java stays the app's R class.
        Files.delete(T.resolve("generated-r/com/sybetro/sigflare/R.java"));
        // core reads ColorStateListItem_android_lStar on SDK >= 31; framework-res 29 has no android:lStar.
        for (Path r : find(T.resolve("generated-r"), x -> x.getFileName().toString().equals("R.java"))) {
            String s = Files.readString(r);
            // For example, a line declaring ColorStateListItem_lStar = 3; is followed by one
            // declaring ColorStateListItem_android_lStar=3, so both names give the same index.
            String t = s.replaceAll("(public static final int ColorStateListItem_lStar\\s*=\\s*(\\d+);)",
                    "$1 public static final int ColorStateListItem_android_lStar=$2;");
            if (!t.equals(s)) Files.writeString(r, t);
        }
        Path data = Paths.get("src/main/java/com/sybetro/sigflare/data");
        for (Path kt : find(data, x -> x.toString().endsWith(".kt"))) {
            // subpath(3, ...) drops src/main/java, so each .kt file lands under target/kapt-src at
            // its package path. Files found in deeper subdirectories are flattened into the data
            // directory, because only the file name is appended.
            Path out = T.resolve("kapt-src").resolve(data.subpath(3, data.getNameCount())).resolve(kt.getFileName());
            Files.createDirectories(out.getParent());
            Files.copy(kt, out, StandardCopyOption.REPLACE_EXISTING);
        }
        // The stamp is written only after every step above has succeeded.
        Files.writeString(stamp, "");
    }

    /** Writes values/public.xml giving each resource the app defines the id that R.java holds. */
    static void pin(Path res) throws IOException {
        // Dots in names become underscores to match R field names. For example, a style named
        // Theme.App is keyed style/Theme_App and mapped to the name Theme.App.
        Map<String, String> defined = new HashMap<>(); // "type/field" -> resource name
        // The groups capture the tag, the attributes before name, the name itself, and the
        // attributes after it.
        Pattern value = Pattern.compile("<(string|color|string-array|integer-array|array|dimen|style|bool|integer|item)\\s([^>]*?)name=\"([^\"]+)\"([^>]*)>");
        for (Path f : find(res, p -> true)) {
            String dir = f.getParent().getFileName().toString();
            // The type is the directory name up to its first dash, so values-night counts as
            // values and drawable-hdpi counts as drawable.
            String type = dir.split("-")[0];
            if (type.equals("values")) {
                Matcher m = value.matcher(Files.readString(f));
                while (m.find()) {
                    String t = m.group(1);
                    if (t.equals("item")) {
                        // An <item> is counted only when it has a type attribute; for example,
                        // <item type="id" name="x"/> is counted under type id.
                        Matcher it = Pattern.compile("type=\"(\\w+)\"").matcher(m.group(2) + m.group(4));
                        if (!it.find()) continue;
                        t = it.group(1);
                    }
                    // string-array and integer-array both map to the single array class in R.
                    if (t.endsWith("array")) t = "array";
                    defined.put(t + "/" + m.group(3).replace('.', '_'), m.group(3));
                }
            } else {
                String n = f.getFileName().toString();
                // File resources are keyed by their name up to the first dot, so ic_flare.xml
                // gives drawable/ic_flare and foo.9.png gives foo.
                defined.put(type + "/" + n.substring(0, n.indexOf('.')), n.substring(0, n.indexOf('.')));
            }
        }
        StringBuilder pub = new StringBuilder("<resources>\n");
        StringBuilder ids = new StringBuilder("<resources>\n");
        String cls = null;
        // Only fields written exactly as public static int NAME = 0x...; with lowercase hex digits
        // are read.
        Pattern field = Pattern.compile("public static int (\\w+) = (0x[0-9a-f]+);");
        for (String line : Files.readAllLines(Paths.get("src/main/java/com/sybetro/sigflare/R.java"))) {
            // cls holds the name from the most recent class declaration line, so each field is
            // assigned to the inner class it follows.
            Matcher c = Pattern.compile("class (\\w+)").matcher(line);
            if (c.find()) cls = c.group(1);
            Matcher m = field.matcher(line);
            if (!m.find()) continue;
            String name = defined.get(cls + "/" + m.group(1));
            // Every id field is pinned and also declared in ids_pinned.xml, whether or not a
            // layout defines it, so aapt has a resource for each id it is asked to pin.
            if (cls.equals("id")) { name = m.group(1); ids.append("<item type=\"id\" name=\"").append(name).append("\"/>\n"); }
            // Fields of other types are pinned only when the app's res defines them; anything else
            // is left for aapt to number.
            if (name != null) pub.append("<public type=\"").append(cls).append("\" name=\"").append(name)
                    .append("\" id=\"").append(m.group(2)).append("\"/>\n");
        }
        Files.createDirectories(res.resolve("values"));
        Files.writeString(res.resolve("values/public.xml"), pub.append("</resources>\n"));
        Files.writeString(res.resolve("values/ids_pinned.xml"), ids.append("</resources>\n"));
    }

    /** Copies a library's res with the rewrites aapt v1 (framework API 29) needs. */
    static void rewrite(Path src, Path dst, Map<String, String> macros) throws IOException {
        for (Path f : find(src, p -> true)) {
            String dir = f.getParent().getFileName().toString();
            Matcher v = Pattern.compile("-v(\\d+)$").matcher(dir);
            // Directories whose names end in -vNN with NN above 29 are dropped. For example,
            // values-v31 is dropped and values-v21 is kept.
            if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
            Path out = dst.resolve(src.relativize(f));
            Files.createDirectories(out.getParent());
            // A plain copy is enough here because main emptied aar-res before this runs.
            if (!f.toString().endsWith(".xml")) { Files.copy(f, out); continue; }
            String s = Files.readString(f);
            // Macro definitions are removed from the output; main already collected their bodies.
            s = s.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
            // Up to three passes let a macro whose body names another macro resolve. For example,
            // @macro/a becomes @macro/b and then b's body. Unknown names stay as literal text, and
            // nesting deeper than three levels stays unresolved.
            for (int i = 0; i < 3 && s.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/(\\w+)").matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                s = m.appendTail(sb).toString();
            }
            if (dir.startsWith("values")) {
                // <id> tags become id items. format is dropped from redeclared android: attrs.
                // Percentage dimens such as 50% become fraction items. The lStar attr declaration
                // is removed.
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>")
                     .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                     .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1")
                     .replaceAll("<dimen name=\"([^\"]+)\">([-\\d.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>")
                     .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
            } else {
                // Outside values, @id/ references become @+id/ so that an id used before it is
                // declared gets created. android:lStar attributes are also removed.
                s = s.replace("\"@id/", "\"@+id/").replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
            }
            Files.writeString(out, s);
        }
    }

    /**
     * Returns the latest modification time in milliseconds across all regular files under the
     * roots, or 0 when there are none.
     */
    static long newest(Path... roots) throws IOException {
        long t = 0;
        for (Path r : roots) for (Path f : find(r, p -> true)) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
        return t;
    }

    static List<Path> find(Path root, java.util.function.Predicate<Path> keep) throws IOException {
        // A missing root gives an empty list instead of an exception. Only regular files are
        // returned, in sorted path order.
        if (!Files.exists(root)) return List.of();
        try (Stream<Path> s = Files.walk(root)) { return s.filter(Files::isRegularFile).filter(keep).sorted().collect(Collectors.toList()); }
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Directory entries need no handling because createDirectories makes the parents.
                // Jar manifests and signature files are skipped, so the merged classes directory
                // holds none of them.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
                Path p = out.resolve(n).normalize();
                Files.createDirectories(p.getParent());
                // REPLACE_EXISTING lets an entry of the same name from a later archive overwrite
                // the earlier one.
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copy(Path src, Path dst) throws IOException {
        for (Path f : find(src, p -> true)) {
            Path out = dst.resolve(src.relativize(f));
            Files.createDirectories(out.getParent());
            // There is no REPLACE_EXISTING here, so this throws if the target exists; main deletes
            // app-res first.
            Files.copy(f, out);
        }
    }

    static void delete(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> s = Files.walk(root)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted. A missing root is a no-op.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
