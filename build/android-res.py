#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin
copied, puts their classes where compile and tests see them, links the app's and the AARs'
resources with Debian's aapt into R.java and a resource apk, and writes the test_config.properties
through which Robolectric loads that apk. Usage: android-res.py <project dir>"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
root = os.path.abspath(sys.argv[1])
target = os.path.join(root, "target")
work = os.path.join(target, "aar")


def unpack(aar, dest):
    out = os.path.join(work, os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    zipfile.ZipFile(aar).extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                # META-INF keeps each jar's .kotlin_module, which Kotlin needs to find top-level functions
                z.extractall(dest, [n for n in z.namelist() if n != "META-INF/MANIFEST.MF"])
    return out


def clean_res(src, dst):
    """aapt v1 predates some resource forms the newer AARs use: rewrite them in a copy."""
    macros = {}
    for path in glob.glob(os.path.join(src, "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
            macros[name] = value.strip()
    for folder in os.listdir(src):
        # qualifiers of API 30 and above are past framework-res of API 29
        if re.search(r"-v(\d+)$", folder) and int(re.search(r"-v(\d+)$", folder).group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            if not name.endswith(".xml"):
                shutil.copy(path, os.path.join(dst, folder, name))
                continue
            text = open(path, encoding="utf-8").read()
            while "@macro/" in text:
                text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', text)
            text = re.sub(r"<id (name=\"[^\"]+\")>\s*</id>", r'<item type="id" \1/>', text)
            text = re.sub(r'<dimen (name="[^"]+")>([-\d.]+%)</dimen>',
                          r'<item type="dimen" format="fraction" \1>\2</item>', text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
            text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
            text = re.sub(r'<attr (?:format="[^"]*" )?(name="android:[^"]+")(?: format="[^"]*")?', r"<attr \1", text)
            text = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe_attrs, text, flags=re.S)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            open(os.path.join(dst, folder, name), "w", encoding="utf-8").write(text)


def dedupe_attrs(match):
    seen = set()

    def keep(attr):
        name = re.search(r'name="([^"]+)"', attr.group(0)).group(1)
        if name in seen:
            return ""
        seen.add(name)
        return attr.group(0)
    return re.sub(r"\s*<attr name=\"[^\"]+\"[^>]*?(?:/>|>.*?</attr>)", keep, match.group(0), flags=re.S)


def main():
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        out = unpack(aar, classes)
        if os.path.isdir(os.path.join(out, "res")):
            cleaned = os.path.join(target, "aar-res", os.path.basename(out))
            shutil.rmtree(cleaned, ignore_errors=True)
            clean_res(os.path.join(out, "res"), cleaned)
            res_dirs.append(cleaned)
        r_txt = os.path.join(out, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    for aar in sorted(glob.glob(os.path.join(target, "test-aars", "*.aar"))):
        unpack(aar, test_classes)

    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, "resources.ap_")
    manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(root, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "-J", gen, "--extra-packages", ":".join(sorted(set(packages))), "-F", apk]
    subprocess.run(cmd, check=True)

    # core's ColorStateListInflaterCompat reads the android:lStar index that was dropped above;
    # it shares the app:lStar slot, which carries the same value.
    for path in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        text = open(path, encoding="utf-8").read()
        text = re.sub(r"(public static final int ColorStateListItem_lStar=(\d+);)",
                      r"\1\n        public static final int ColorStateListItem_android_lStar=\2;", text)
        open(path, "w", encoding="utf-8").write(text)

    assets = os.path.join(root, "src", "main", "assets")
    os.makedirs(os.path.join(test_classes, "com", "android", "tools"), exist_ok=True)
    with open(os.path.join(test_classes, "com", "android", "tools", "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n"
                "android_custom_package=kenneth.iptv\n" % (apk, manifest, assets))


main()
