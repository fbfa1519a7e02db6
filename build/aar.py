"""Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their res/ is
patched for Debian's aapt, which then links it with the app's res/ into target/resources.ap_; each
library gets its own R class in target/r, valued from the app's symbols."""
import glob, os, re, shutil, subprocess, zipfile

T = "target"
libs = []
for aar in sorted(glob.glob(T + "/aar/*.aar")):
    d = aar[:-4]
    if not os.path.isdir(d):
        zipfile.ZipFile(aar).extractall(d)
        for jar in glob.glob(d + "/classes.jar") + glob.glob(d + "/libs/*.jar"):
            zipfile.ZipFile(jar).extractall(T + "/classes")
        files = [f for f in glob.glob(d + "/res/*/*") if f.endswith(".xml")]
        text = {f: open(f, encoding="utf-8").read() for f in files}
        macros = dict(m for t in text.values() for m in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', t))
        for f, t in text.items():
            t = re.sub(r'<id name=', '<item type="id" name=', t)
            t = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', t)
            t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', t)
            for _ in range(2):
                t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
            t = re.sub(r'\s*<macro name=.*</macro>', '', t)
            open(f, "w", encoding="utf-8").write(t)
        for old in glob.glob(d + "/res/*-v3[0-9]*"):
            shutil.rmtree(old)
        symbols = open(d + "/R.txt").read() if os.path.exists(d + "/R.txt") else ""
        ids = re.findall(r"^int id (\w+)", symbols, re.M)
        if ids and os.path.isdir(d + "/res"):
            os.makedirs(d + "/res/values", exist_ok=True)
            open(d + "/res/values/aapt_ids.xml", "w").write(
                "<resources>%s</resources>" % "".join('<item type="id" name="%s"/>' % i for i in ids))
    libs.append(d)

os.makedirs(T + "/r", exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", "src/main/AndroidManifest.xml",
       "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", T + "/r",
       "--output-text-symbols", T, "-F", T + "/resources.ap_"]
for d in libs:
    if os.path.isdir(d + "/res"):
        cmd += ["-S", d + "/res"]
subprocess.run(cmd, check=True)
os.remove(T + "/r/com/aldavo/R.java")

values = {}
for line in open(T + "/R.txt"):
    kind, type_, name, value = line.rstrip("\n").split(" ", 3)
    values[type_, name] = (kind, value)
for d in libs:
    package = re.search(r'package="([^"]+)"', open(d + "/AndroidManifest.xml").read()).group(1)
    entries = {}
    for line in open(d + "/R.txt") if os.path.exists(d + "/R.txt") else []:
        type_, name = line.split(" ")[1:3]
        if (type_, name) in values:
            kind, value = values[type_, name]
            entries.setdefault(type_, []).append("    public static %s %s = %s;\n" % (kind, name, value))
    if entries:
        path = T + "/r/" + package.replace(".", "/")
        os.makedirs(path, exist_ok=True)
        with open(path + "/R.java", "w") as out:
            out.write("package %s;\npublic final class R {\n" % package)
            for type_, lines in entries.items():
                out.write("  public static final class %s {\n%s  }\n" % (type_, "".join(lines)))
            out.write("}\n")
