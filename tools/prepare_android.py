"""Android build step that Maven lacks: unpacks each AAR's classes into target/classes and its
res/ for aapt, then has Debian's aapt make R (the app's and the libraries') and
target/resources.ap_, which Robolectric loads. Usage: python3 tools/prepare_android.py FRAMEWORK_RES_APK"""
import glob, io, os, re, subprocess, sys, zipfile

framework = sys.argv[1]
packages, res_dirs = [], []
for aar in sorted(glob.glob("target/aar/*.aar")):
    out = "target/aar-res/" + os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        if "classes.jar" in names:
            zipfile.ZipFile(io.BytesIO(z.read("classes.jar"))).extractall("target/classes")
        if "R.txt" in names and z.read("R.txt").strip():
            manifest = z.read("AndroidManifest.xml").decode()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if res:
            z.extractall(out, res)
            res_dirs.append(out + "/res")
# aapt 1 knows neither the <id/> short form nor the API 31 attribute lStar.
for values in glob.glob("target/aar-res/*/res/values*/*.xml"):
    text = open(values, encoding="utf-8").read()
    fixed = re.sub(r"<id name=", '<item type="id" name=', text)
    fixed = "\n".join(l for l in fixed.split("\n") if "lStar" not in l)
    if fixed != text:
        open(values, "w", encoding="utf-8").write(fixed)
os.makedirs("target/generated-sources/r", exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-S", "src/main/res"]
for res in res_dirs:
    command += ["-S", res]
command += ["-I", framework, "-J", "target/generated-sources/r", "-F", "target/resources.ap_",
            "--extra-packages", ":".join(sorted(set(packages)))]
subprocess.run(command, check=True)
