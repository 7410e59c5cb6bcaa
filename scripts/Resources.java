/*
 * Regenerates Android resource outputs for a plain Maven build. main first decides whether
 * anything is stale. unpack expands each AAR and copies out its jar classes, and unzip passes
 * class bytes to noteRUser, which collects the packages that reference an R class. aapt then runs
 * with every library res folder as an extra -S. The R.java that aapt writes for the app package is
 * copied, with its package line rewritten, into each collected package, and the resource package's
 * timestamp is then aligned with the written config so a later run can skip.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * The resource step of the build (run by Maven in generate-sources with the JDK's single-file launcher):
 * unpacks the AARs that Maven lists, puts their classes on the class path, runs Debian's aapt over the app's
 * and the libraries' resources to make R and the resource package, writes R into each library package whose
 * code uses it, and writes Robolectric's test_config.properties.
 * Usage: java scripts/Resources.java BASEDIR BUILDDIR FRAMEWORK_RES_APK
 */
public class Resources {
    /**
     * Packages that get an R copy whether or not class scanning finds a reference to them; this
     * list seeds the set used in main.
     */
    static final String[] EXTRA_R_PACKAGES = {"com.onesignal"};

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), build = Paths.get(args[1]).toAbsolutePath();
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), res = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets"), ap = build.resolve("resources.ap_");
        Path mainCp = build.resolve("aar/main.classpath"), testCp = build.resolve("aar/test.classpath");
        // The skip check runs only when both the resource package and the tools class folder
        // exist, so a cleaned classes folder forces a full run.
        if (Files.exists(ap) && Files.exists(build.resolve("classes/com/android/tools"))) {
            long built = Files.getLastModifiedTime(ap).toMillis();
            // Returns early with no side effects when every input is strictly older. For example,
            // inputs last touched at 1000 ms and a package at 2000 ms skip the run, while an edit
            // at 2500 ms or an equal stamp reruns everything.
            if (newest(manifest, res, assets, mainCp, testCp, base.resolve("pom.xml")) < built) return;
        }
        List<Path> libRes = new ArrayList<>();
        // The TreeSet keeps names sorted and unique, so a package referenced from many classes
        // gets one R.java.
        Set<String> rPackages = new TreeSet<>(Arrays.asList(EXTRA_R_PACKAGES));
        unpack(read(mainCp), build.resolve("aar/main"), build.resolve("classes"), libRes, rPackages);
        // Null sets make test AARs give classes only: their res folders don't reach aapt, their
        // classes aren't scanned, and their jars' META-INF entries are kept.
        unpack(read(testCp), build.resolve("aar/test"), build.resolve("test-classes"), null, null);

        Path gen = build.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // -m makes aapt create package directories under -J, -f overwrites existing output, and
        // --auto-add-overlay lets library folders add new resources rather than only override
        // existing ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", args[2], "-S", res.toString()));
        // Library res folders follow the app's own -S, in classpath order.
        for (Path p : libRes) { cmd.add("-S"); cmd.add(p.toString()); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", ap.toString()));
        // inheritIO sends aapt's output to the build console; a non-zero exit stops before any R
        // copy or config is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Files.readString throws NoSuchFileException if aapt wrote R under a different package
        // directory, which ends the run.
        String r = Files.readString(gen.resolve("com/dratavel/dratavel/R.java"));
        for (String pkg : rPackages) {
            Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            // Only the first package declaration is rewritten, so each copy has the same field
            // values under its own package; a.b gets gen/a/b/R.java.
            Files.writeString(out, r.replaceFirst("package com\\.dratavel\\.dratavel;", "package " + pkg + ";"));
        }
        Path cfg = build.resolve("classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Absolute paths to the manifest, resource package and assets folder; the assets line is
        // written even when that folder doesn't exist.
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + ap
                + "\nandroid_merged_assets=" + assets + "\n");
        // Gives the resource package the config file's time, which is later than every input read
        // in this run, so the next skip check compares against it.
        Files.setLastModifiedTime(ap, Files.getLastModifiedTime(cfg));
    }

    /**
     * Walks each root recursively and keeps the largest modification time in ms over files and
     * folders alike; a missing root is skipped, and no files at all give 0.
     */
    static long newest(Path... paths) throws IOException {
        long max = 0;
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (var s = Files.walk(p)) {
                for (Path f : (Iterable<Path>) s::iterator) max = Math.max(max, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return max;
    }

    /**
     * The file holds one classpath string split on the platform separator; a missing file or blank
     * entries yield no paths, so nothing is unpacked.
     */
    static List<Path> read(Path cp) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(cp)) return out;
        for (String s : Files.readString(cp).trim().split(File.pathSeparator)) if (!s.isBlank()) out.add(Paths.get(s));
        return out;
    }

    /** Unzips each AAR, copies its jars' classes to classesDir, and notes its res folder and R users. */
    static void unpack(List<Path> aars, Path into, Path classesDir, List<Path> libRes, Set<String> rPackages)
            throws IOException {
        for (Path aar : aars) {
            // The AAR's file name without .aar names its folder, so two AARs with the same file
            // name share one folder.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = into.resolve(name);
            // Null rUsers extracts the AAR's own entries as they are, META-INF included, without
            // scanning them.
            unzip(Files.newInputStream(aar), dir, null);
            try (var s = Files.walk(dir)) {
                // Every jar at any depth in the unpacked AAR is merged into the one classes
                // folder; a later jar overwrites a file at the same path.
                for (Path jar : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".jar"))::iterator)
                    unzip(Files.newInputStream(jar), classesDir, rPackages);
            }
            // Only a res folder directly in the AAR's root is passed to aapt.
            if (libRes != null && Files.isDirectory(dir.resolve("res"))) libRes.add(dir.resolve("res"));
        }
    }

    /**
     * Writes every non-directory entry under dir, creating parent folders. When rUsers is given,
     * META-INF entries are skipped and each class file is scanned. The input stream is closed on
     * return.
     */
    static void unzip(InputStream in, Path dir, Set<String> rUsers) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.isDirectory() || (rUsers != null && e.getName().startsWith("META-INF"))) continue;
                Path out = dir.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                // On a ZipInputStream, readAllBytes reads only the current entry's data.
                byte[] data = z.readAllBytes();
                Files.write(out, data);
                // ISO-8859-1 maps each byte to exactly one char, so the internal names in the
                // constant pool stay intact for text search.
                if (rUsers != null && e.getName().endsWith(".class")) noteRUser(new String(data, "ISO-8859-1"), rUsers);
            }
        }
    }

    /** Records each package pkg whose R class (pkg/R$...) the class file refers to. */
    static void noteRUser(String cls, Set<String> rUsers) {
        // Each hit of /R$ marks an internal name such as a/b/R$id; the search resumes three chars
        // past the hit.
        for (int i = cls.indexOf("/R$"); i >= 0; i = cls.indexOf("/R$", i + 3)) {
            int start = i;
            while (start > 0 && (Character.isLetterOrDigit(cls.charAt(start - 1)) || "/_".indexOf(cls.charAt(start - 1)) >= 0)) start--;
            String pkg = cls.substring(start, i).replace('/', '.');
            // Names without a dot and android.* packages are ignored, so a/b/R$id adds a.b while
            // androidx ones are still kept.
            if (pkg.contains(".") && !pkg.startsWith("android.")) rUsers.add(pkg);
        }
    }
}
