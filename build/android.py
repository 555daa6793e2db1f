#!/usr/bin/env python3
"""Android part of the Maven build, run before compile (exec-maven-plugin).

1. Stages src/main/java into target/app-src, leaving out the first commit's R tables
   (R$drawable.java, ...) and the files named in the pom's build.excluded property (argv[1]).
2. Unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes.jar and
   libs/*.jar into target/classes, its res/ (rewritten where Debian's aapt v1 refuses newer XML)
   and its manifest package.
3. Writes public.xml so that every resource src/main/res defines keeps the id that the R tables
   give it, then runs aapt: the R classes go to target/generated-sources/r and the resource
   package to target/resources.ap_, which Robolectric loads through test_config.properties.
"""
import fnmatch, os, re, shutil, subprocess, sys, zipfile

TOP = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(TOP, 'target')
SRC = os.path.join(TOP, 'src/main/java')
RES = os.path.join(TOP, 'src/main/res')
MANIFEST = os.path.join(TOP, 'src/main/AndroidManifest.xml')
PKG = 'com.elmebex.astegiudiziarie'
TABLES = os.path.join(SRC, PKG.replace('.', '/'))
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def stage(excluded):
    out = os.path.join(T, 'app-src')
    shutil.rmtree(out, ignore_errors=True)
    for root, _, files in os.walk(SRC):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), SRC)
            if re.match(r'R\$\w+\.java$', f) or any(fnmatch.fnmatch(rel, p) for p in excluded):
                continue
            os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(root, f), os.path.join(out, rel))


def rewrite_res(res):
    """aapt v1 refuses <id name=.../>, forward "@id/" references and formats on android: attrs."""
    for root, _, files in os.walk(res):
        values = os.path.basename(root).startswith('values')
        for f in files:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(root, f)
            s = open(p, encoding='utf-8').read()
            n = s
            if values:
                n = re.sub(r'<id\s+name=', '<item type="id" name=', n)
                n = re.sub(r'(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?name="android:)', r'\1\2', n)
                n = re.sub(r'(<attr\b[^>]*?name="android:[^"]*"[^>]*?)\s+format="[^"]*"', r'\1', n)
            else:
                n = n.replace('"@id/', '"@+id/')
            if n != s:
                open(p, 'w', encoding='utf-8').write(n)


def unpack_aars():
    res_dirs, packages = [], []
    classes = os.path.join(T, 'classes')
    os.makedirs(classes, exist_ok=True)
    aars = os.path.join(T, 'aars')
    for name in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        if not name.endswith('.aar'):
            continue
        dest = os.path.join(T, 'aar', name[:-4])
        stamp = os.path.join(dest, '.unpacked')
        if not os.path.exists(stamp):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(aars, name)) as z:
                z.extractall(dest)
            libs = os.path.join(dest, 'libs')
            jars = ['classes.jar'] + (['libs/' + j for j in os.listdir(libs) if j.endswith('.jar')]
                                      if os.path.isdir(libs) else [])
            for jar in jars:
                if os.path.exists(os.path.join(dest, jar)):
                    with zipfile.ZipFile(os.path.join(dest, jar)) as z:
                        for e in z.namelist():
                            if not e.startswith('META-INF/') or e.endswith('.kotlin_module'):
                                z.extract(e, classes)
            if os.path.isdir(os.path.join(dest, 'res')):
                rewrite_res(os.path.join(dest, 'res'))
            open(stamp, 'w').close()
        res = os.path.join(dest, 'res')
        if os.path.isdir(res) and any(os.listdir(res)):
            res_dirs.append(res)
            m = re.search(r'package="([^"]+)"', open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8').read())
            if m and m.group(1) not in packages and m.group(1) != PKG:
                packages.append(m.group(1))
    return res_dirs, packages


def defined_resources():
    """(type, name) of every resource that src/main/res defines."""
    found = set()
    for root, _, files in os.walk(RES):
        kind = os.path.basename(root).split('-')[0]
        for f in files:
            if kind == 'values':
                for t, n in re.findall(r'<(string|color|dimen|style|drawable|bool|integer)\s+name="([^"]+)"',
                                       open(os.path.join(root, f), encoding='utf-8').read()):
                    found.add((t, n))
            else:
                found.add((kind, f.split('.')[0]))
    return found


def write_public(out):
    defined = defined_resources()
    lines = []
    for table in sorted(os.listdir(TABLES)):
        m = re.match(r'R\$(\w+)\.java$', table)
        if not m:
            continue
        kind = m.group(1)
        text = open(os.path.join(TABLES, table), encoding='utf-8').read()
        for name, value in re.findall(r'public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', text):
            if (kind, name) in defined:
                lines.append('  <public type="%s" name="%s" id="0x%08x" />' % (kind, name, int(value, 0)))
    os.makedirs(os.path.join(out, 'values'), exist_ok=True)
    with open(os.path.join(out, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % '\n'.join(lines))


def main():
    stage(sys.argv[1].split() if len(sys.argv) > 1 else [])
    res_dirs, packages = unpack_aars()
    pub = os.path.join(T, 'public-res')
    write_public(pub)
    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-S', pub, '-S', RES]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += ['-I', FRAMEWORK, '-J', gen, '-F', os.path.join(T, 'resources.ap_')]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    subprocess.run(cmd, check=True)
    cfg = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
                % (os.path.join(T, 'resources.ap_'), MANIFEST, PKG))


if __name__ == '__main__':
    main()
