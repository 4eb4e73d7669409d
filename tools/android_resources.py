#!/usr/bin/env python3
"""The Android plugin's part of the build, for Maven (pom.xml runs it at generate-sources).

Unpacks the AARs that copy-dependencies put in target/aar onto the class path (target/classes), rewrites
copies of their resources into a form that Debian's aapt (Android 10) links, links them with the app's own
res/, manifest and assets against framework-res.apk, writes R.java for the app and for every library
package and Java for the app's AIDL interfaces, and tells Robolectric where the linked resources are (com/android/tools/test_config.properties).

Usage: android_resources.py PROJECT_DIR TARGET_DIR
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MAX_API = 29  # the framework that aapt links against: qualifiers for newer ones are dropped
APP_PACKAGE = "io.nekohasekai.sagernet"

root = os.path.abspath(sys.argv[1])
target = os.path.abspath(sys.argv[2])
aars = os.path.join(target, "aar")
work = os.path.join(target, "android")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
for d in (work, gen):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)
os.makedirs(classes, exist_ok=True)


def unpack_jar(data):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if (name.endswith(".class") and not name.startswith("META-INF/")) or name.endswith(".kotlin_module"):
                jar.extract(name, classes)


libraries = []  # (package, res dir or None, R.txt text)
for name in sorted(os.listdir(aars)):
    if not name.endswith(".aar"):
        continue
    stem = name[:-4]
    with zipfile.ZipFile(os.path.join(aars, name)) as aar:
        names = aar.namelist()
        for jar in [n for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
            out = os.path.join(work, "jars", stem, jar)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(aar.read(jar))
            unpack_jar(out)
        manifest = aar.read("AndroidManifest.xml").decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        symbols = aar.read("R.txt").decode() if "R.txt" in names else ""
        res_names = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        res = None
        if res_names:
            res = os.path.join(work, "libres", stem)
            for n in res_names:
                aar.extract(n, os.path.join(work, "libres-raw", stem))
            res = os.path.join(work, "libres-raw", stem, "res")
        libraries.append((package, res, symbols))

# Library resources as aapt 1 reads them.
macros = {}
for _, res, _ in libraries:
    if res:
        for folder in os.listdir(res):
            if folder.startswith("values"):
                for file in os.listdir(os.path.join(res, folder)):
                    text = open(os.path.join(res, folder, file), encoding="utf-8").read()
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                        macros[m.group(1)] = m.group(2).strip()


def resolve_macros(text):
    for _ in range(5):
        text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
    return text


res_dirs = []
for package, res, _ in libraries:
    if not res:
        continue
    out_res = res.replace("libres-raw", "libres")
    for folder in os.listdir(res):
        api = re.search(r"-v(\d+)$", folder)
        if api and int(api.group(1)) > MAX_API:
            continue
        os.makedirs(os.path.join(out_res, folder))
        for file in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, file)
            dest = os.path.join(out_res, folder, file)
            if not file.endswith(".xml"):
                shutil.copy(path, dest)
                continue
            text = resolve_macros(open(path, encoding="utf-8").read())
            text = re.sub(r"\s*android:lStar=\"[^\"]*\"", "", text)
            if folder.startswith("values"):
                text = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
                text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
                text = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
                text = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", r"<attr \1", text)
                text = re.sub(r"(<attr name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", text)
                text = re.sub(r"\s*<item name=\"android:lStar\">[^<]*</item>", "", text)
                text = re.sub(r"\s*<attr name=\"android:lStar\"\s*/>", "", text)
                text = re.sub(r"<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>",
                              r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            with open(dest, "w", encoding="utf-8") as f:
                f.write(text)
    res_dirs.append(out_res)

# Link.
app_res = os.path.join(root, "src", "main", "res")
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
assets = os.path.join(root, "src", "main", "assets")
apk = os.path.join(target, "resources.ap_")
command = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-I", FRAMEWORK, "-F", apk, "-J", gen, "--output-text-symbols", work, "-0", "dat", "-S", app_res]
for d in res_dirs:
    command += ["-S", d]
if os.path.isdir(assets):
    command += ["-A", assets]
subprocess.run(command, check=True)
app_r = os.path.join(gen, *APP_PACKAGE.split("."), "R.java")
os.makedirs(os.path.dirname(app_r))
os.replace(os.path.join(gen, "R.java"), app_r)

# The binder interfaces of src/main/aidl, with Debian's aidl, next to R.
aidl = os.path.join(root, "src", "main", "aidl")
for dirpath, _, names in os.walk(aidl):
    for name in sorted(n for n in names if n.endswith(".aidl")):
        subprocess.run(["aidl", "--lang=java", "-I" + aidl, "-o" + gen, os.path.join(dirpath, name)], check=True)

# R for each library package, with the final ids. A styleable keeps the children its library names: those
# that were dropped from the linked resources (android:lStar, newer than the framework linked against) keep the
# framework id the library gives, which the SDK that Robolectric runs has.
final = {}
for line in open(os.path.join(work, "R.txt"), encoding="utf-8"):
    kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
    final[(rtype, name)] = (kind, value)


def ids(value):
    return [int(v, 16) for v in value.strip("{} ").replace(",", " ").split()]


packages = {}
for package, _, symbols in libraries:
    if package == APP_PACKAGE or not symbols:
        continue
    entries = packages.setdefault(package, {})
    rows = [line.split(" ", 3) for line in symbols.splitlines()]
    arrays = {name: ids(value) for kind, rtype, name, value in rows if kind == "int[]"}
    for kind, rtype, name, value in rows:
        if rtype != "styleable" and (rtype, name) in final:
            entries[(rtype, name)] = final[(rtype, name)]
    owner = {}
    for kind, rtype, name, value in rows:
        if kind == "int" and rtype == "styleable":
            owner[name] = max((a for a in arrays if name.startswith(a + "_")), key=len)
    for styleable, lib_ids in arrays.items():
        if ("styleable", styleable) not in final:
            continue
        final_ids = ids(final[("styleable", styleable)][1])
        children = {}
        for kind, rtype, name, value in rows:
            if kind == "int" and rtype == "styleable" and owner[name] == styleable:
                if (rtype, name) in final:
                    children[name] = final_ids[int(final[(rtype, name)][1])]
                elif lib_ids[int(value)] and name[len(styleable) + 1:].startswith("android_"):
                    children[name] = lib_ids[int(value)]
        order = sorted(set(children.values()))
        entries[("styleable", styleable)] = ("int[]", "{ %s }" % ", ".join("0x%08x" % i for i in order))
        for name, attr in children.items():
            entries[("styleable", name)] = ("int", str(order.index(attr)))
for package, entries in packages.items():
    out = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted({t for t, _ in entries}):
        lines.append("  public static final class %s {" % rtype)
        for (t, name), (kind, value) in sorted(entries.items()):
            if t == rtype:
                lines.append("    public static final %s %s = %s;" % (kind, name, value))
        lines.append("  }")
    lines.append("}")
    with open(out, "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")

# Robolectric reads the linked resources from here.
config = os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w", encoding="utf-8") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
            % (manifest, apk, APP_PACKAGE))
