#!/usr/bin/env python3
"""Build step run by Maven (antrun, generate-sources): unpacks the AARs that Maven resolved, puts their classes
on the class path, and has Debian's aapt make R and the resource apk that Robolectric reads."""
import os, re, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aars(listing):
    path = os.path.join(TARGET, listing)
    text = open(path).read().strip() if os.path.exists(path) else ""
    return [p for p in text.split(os.pathsep) if p.endswith(".aar")]


def extract_jar(data, classes_dir):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if not name.endswith("/") and not name.startswith("META-INF/"):
                jar.extract(name, classes_dir)


def fix_resources(res):
    """aapt v1 rejects a few newer forms in the libraries' resources; the unpacked copies are rewritten."""
    for folder in os.listdir(res):
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if not name.endswith(".xml"):
                continue
            text = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                fixed = re.sub(r'<attr [^>]*name="android:[^>]*>',
                               lambda tag: re.sub(r'\s+format="[^"]*"', '', tag.group(0)), fixed)
            else:
                fixed = text.replace('"@id/', '"@+id/')
            if fixed != text:
                open(path, "w", encoding="utf-8").write(fixed)


def unpack(aar, classes_dir):
    out = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        if os.path.isdir(os.path.join(out, "res")):
            fix_resources(os.path.join(out, "res"))
    os.makedirs(classes_dir, exist_ok=True)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            extract_jar(jar, classes_dir)
    return out


def main():
    res_dirs, packages = [], []
    for aar in aars("aars.txt"):
        out = unpack(aar, os.path.join(TARGET, "classes"))
        res = os.path.join(out, "res")
        if os.path.isdir(res) and any(os.listdir(os.path.join(res, d)) for d in os.listdir(res)):
            res_dirs.append(res)
            manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    for aar in aars("test-aars.txt"):
        unpack(aar, os.path.join(TARGET, "test-classes"))

    generated = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(generated, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", os.path.join(BASE, "src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK,
               "-S", os.path.join(BASE, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    assets = os.path.join(BASE, "src", "main", "assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    command += ["--extra-packages", ":".join(packages), "-J", generated, "-F", os.path.join(TARGET, "resources.ap_")]
    if subprocess.call(command) != 0:
        sys.exit("aapt failed")

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % os.path.join(BASE, "src", "main", "AndroidManifest.xml"))
        f.write("android_custom_package=pl.melvalix.melvalix\n")


if __name__ == "__main__":
    main()
