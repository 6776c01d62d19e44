#!/usr/bin/env python3
"""Build step for the AARs that Maven copies to target/aar: puts each one's classes on the class path
(unpacked into target/classes) and runs Debian's aapt over src/main/res and every AAR's res, which
writes R for the app and each AAR package (target/generated-sources/r) and target/resources.apk."""
import pathlib, re, subprocess, sys, zipfile, io

target = pathlib.Path(sys.argv[1])
base = target.parent
classes, res_root = target / "classes", target / "aar-res"
res_dirs, packages = [], []

for aar in sorted((target / "aar").glob("*.aar")):
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        if "classes.jar" in names:
            with zipfile.ZipFile(io.BytesIO(z.read("classes.jar"))) as jar:
                jar.extractall(classes, [n for n in jar.namelist() if not n.startswith("META-INF/")])
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if not res:
            continue
        out = res_root / aar.stem
        z.extractall(out, res)
        packages.append(re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1))
        res_dirs.append(out / "res")
    for values in (out / "res").glob("values*/*.xml"):
        text = values.read_text(encoding="utf-8")
        # aapt v1 takes ids only in the long form
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        # android:lStar (API 31) is not in Debian's framework-res; a local attr keeps the R field's name
        fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if fixed != text:
            values.write_text(fixed, encoding="utf-8")

gen = target / "generated-sources" / "r"
gen.mkdir(parents=True, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", str(base / "src/main/AndroidManifest.xml"),
       "-I", "/usr/share/android-framework-res/framework-res.apk",
       "-S", str(base / "src/main/res")]
for d in res_dirs:
    cmd += ["-S", str(d)]
cmd += ["--extra-packages", ":".join(packages), "-J", str(gen), "-F", str(target / "resources.apk")]
subprocess.run(cmd, check=True)
