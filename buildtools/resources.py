#!/usr/bin/env python3
"""Build step before compiling (run by the pom in generate-sources).

Unzips the AARs' classes into target/classes (test-only AARs into target/test-classes),
copies the libraries' res/ folders and rewrites the copies so that Debian's aapt v1 takes them,
runs aapt once for the app and the libraries (R.java of the app, resources.ap_),
writes one small R.java a library package (the symbols of that AAR's R.txt, values from aapt)
and Robolectric's com/android/tools/test_config.properties.
Usage: resources.py <project dir> <target dir>
"""
import io, os, re, shutil, subprocess, sys, zipfile

base, target = map(os.path.abspath, sys.argv[1:3])
APP_PACKAGE = 'com.evrivex.scannerapp.pro'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MAX_API = 29  # the framework-res that Debian ships
aars, lib_res, gen = f'{target}/aar', f'{target}/aar/res', f'{target}/generated-sources/r'
classes, test_classes = f'{target}/classes', f'{target}/test-classes'
symbols, test_config = f'{target}/aapt', f'{target}/generated-test-resources/robolectric/com/android/tools'

for d in (classes, test_classes, lib_res, gen, symbols):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)


def unzip_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for n in jar.namelist():
            if not n.endswith('/') and n not in ('META-INF/MANIFEST.MF', 'module-info.class'):
                jar.extract(n, dest)


libs = []  # (name, package, R.txt)
for scope, dest in (('main', classes), ('test', test_classes)):
    folder = f'{aars}/{scope}'
    for f in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        if not f.endswith('.aar') or (scope == 'test' and os.path.exists(f'{aars}/main/{f}')):
            continue  # test/ holds all AARs of the test classpath: only those not in main/ go to test-classes
        with zipfile.ZipFile(f'{folder}/{f}') as aar:
            names = aar.namelist()
            for n in names:
                if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                    unzip_jar(aar.read(n), dest)
            if scope != 'main':
                continue
            name = f[:-4]
            package = re.search(r'package="([^"]+)"', aar.read('AndroidManifest.xml').decode()).group(1)
            rtxt = aar.read('R.txt').decode() if 'R.txt' in names else ''
            libs.append((name, package, rtxt))
            for n in names:
                if n.startswith('res/') and not n.endswith('/'):
                    aar.extract(n, f'{lib_res}/{name}')

# Rewrites of the library res copies for aapt v1.
macros = {}
for path, _, files in os.walk(lib_res):
    for f in files:
        if f.endswith('.xml') and '/values' in path:
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f'{path}/{f}').read()):
                macros[m.group(1)] = m.group(2).strip()
for lib in sorted(os.listdir(lib_res)):
    res = f'{lib_res}/{lib}/res'
    for folder in sorted(os.listdir(res)):
        api = re.search(r'-v(\d+)(-|$)', folder)
        if api and int(api.group(1)) > MAX_API:  # needs a newer framework-res
            shutil.rmtree(f'{res}/{folder}')
            continue
        values = folder.startswith('values')
        for f in os.listdir(f'{res}/{folder}'):
            p = f'{res}/{folder}/{f}'
            if not f.endswith('.xml'):
                continue
            t = old = open(p, encoding='utf-8').read()
            t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
            if values:
                t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
                t = re.sub(r'<id (name="[^"]+")\s*(/>|>\s*</id>)', r'<item type="id" \1/>', t)
                t = re.sub(r'<attr [^>]*name="android:[^"]+"[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), t)
                t = re.sub(r'<dimen (name="[^"]+")>([^<]*%)</dimen>', r'<item type="dimen" format="fraction" \1>\2</item>', t)
                t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            else:
                t = t.replace('"@id/', '"@+id/')
            if t != old:
                open(p, 'w', encoding='utf-8').write(t)

cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', f'{base}/src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-J', gen,
       '-F', f'{target}/resources.ap_', '--output-text-symbols', symbols]
if os.path.isdir(f'{base}/src/main/res'):
    cmd += ['-S', f'{base}/src/main/res']
for lib in sorted(os.listdir(lib_res)):
    cmd += ['-S', f'{lib_res}/{lib}/res']
if subprocess.run(cmd).returncode:
    sys.exit('aapt failed')

# Library R classes: the symbols of each AAR's R.txt, with the values aapt gave them.
LINE = re.compile(r'(int(?:\[\])?) (\w+) (\w+) (.*)')
merged = {}
for line in open(f'{symbols}/R.txt'):
    m = LINE.match(line.strip())
    if m:
        merged[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
wanted = {}
for name, package, rtxt in libs:
    if package != APP_PACKAGE:
        for line in rtxt.splitlines():
            m = LINE.match(line.strip())
            if m and (m.group(2), m.group(3)) in merged:
                wanted.setdefault(package, set()).add((m.group(2), m.group(3)))
for package, keys in sorted(wanted.items()):
    out = [f'package {package};\n\npublic final class R {{']
    for kind in sorted({k for k, _ in keys}):
        out.append(f'  public static final class {kind} {{')
        for k, n in sorted(x for x in keys if x[0] == kind):
            jtype, value = merged[(k, n)]
            out.append(f'    public static final {jtype} {n} = {value};')
        out.append('  }')
    out.append('}\n')
    d = f'{gen}/{package.replace(".", "/")}'
    os.makedirs(d, exist_ok=True)
    open(f'{d}/R.java', 'w').write('\n'.join(out))

os.makedirs(test_config, exist_ok=True)
with open(f'{test_config}/test_config.properties', 'w') as f:
    f.write(f'android_merged_manifest={base}/src/main/AndroidManifest.xml\n'
            f'android_resource_apk={target}/resources.ap_\n')
