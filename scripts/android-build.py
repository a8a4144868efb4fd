#!/usr/bin/env python3
"""Android part of the Maven build (no Gradle or Android SDK here).

Run by exec-maven-plugin at generate-sources with the build directory as argument:
- unpacks the AARs listed by maven-dependency-plugin (target/aar-main.txt, aar-test.txt), puts
  their classes into target/classes (test-only ones into target/test-classes);
- patches their res for Debian's aapt v1 and links the app's res with them into
  target/resources.ap_, with the app's R class and one R class per library package;
- keeps the ids of the hand-written R classes under src/main/java/androidx by pinning them;
- writes Robolectric's test_config.properties.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.miravex.editvideo'

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
src_res = os.path.join(base, 'src/main/res')
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
gen = os.path.join(target, 'generated-sources/r')


def aar_list(name):
    path = os.path.join(target, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p.endswith('.aar')]


def unpack(aar, classes_dir):
    """Unpacks one AAR once; its classes.jar and libs/*.jar go into classes_dir."""
    name = os.path.basename(aar)[:-4]
    out = os.path.join(target, 'aar', name)
    stamp = out + '.done'
    if not os.path.exists(stamp):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jars = [os.path.join(out, 'classes.jar')]
        libs = os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir)
        patch_res(os.path.join(out, 'res'))
        open(stamp, 'w').close()
    return out


def patch_res(res):
    """Rewrites what aapt2 accepts and aapt v1 does not."""
    if not os.path.isdir(res):
        return
    for folder in os.listdir(res):
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            if not f.endswith('.xml'):
                continue
            text = open(path, encoding='utf-8').read()
            new = text
            if folder.startswith('values'):
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<attr [^>]*name="android:[^>]*>',
                             lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), new)
            if folder.startswith('layout'):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def package_of(aar_dir):
    m = re.search(r'package="([^"]+)"', open(os.path.join(aar_dir, 'AndroidManifest.xml')).read())
    return m.group(1)


def read_symbols(path):
    """R.txt lines keyed by (type, name): value text."""
    symbols = {}
    for line in open(path):
        parts = line.strip().split(' ', 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def hand_written_pins():
    """(type, name) -> id of the hand-written R classes, which must keep their values."""
    pins, packages = {}, set()
    root = os.path.join(base, 'src/main/java')
    for d, _, files in os.walk(os.path.join(root, 'androidx')):
        if 'R.java' not in files:
            continue
        packages.add(os.path.relpath(d, root).replace(os.sep, '.'))
        text = open(os.path.join(d, 'R.java')).read()
        for cls, body in re.findall(r'static final class (\w+) \{(.*?)\n\s*\}', text, re.S):
            if cls == 'styleable':
                continue
            for name, value in re.findall(r'(\w+)\s*=\s*(0x[0-9A-Fa-f]+)', body):
                if cls == 'style':
                    # Style names with dots are written with underscores in R.
                    name = name.replace('_', '.')
                pins[(cls, name)] = int(value, 16)
    return pins, packages


def aapt(res_dirs, out_dir, apk=None):
    os.makedirs(out_dir, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK,
           '-J', out_dir, '--output-text-symbols', out_dir]
    for r in res_dirs:
        cmd += ['-S', r]
    if apk:
        cmd += ['-F', apk]
    subprocess.run(cmd, check=True)


def write_pins(path, pins, symbols):
    """public.xml with the hand-written ids and one fixed entry for every other type."""
    type_ids = {t: (v >> 16) & 0xff for (t, _), v in pins.items()}
    free = (i for i in range(2, 0x7f) if i not in type_ids.values())
    entries = dict(pins)
    for t in sorted({t for t, _ in symbols if t != 'styleable'}):
        if t not in type_ids:
            type_ids[t] = next(free)
            name = sorted(n for tt, n in symbols if tt == t)[0]
            entries[(t, name)] = 0x7f000000 | (type_ids[t] << 16)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for (t, name), v in sorted(entries.items()):
            f.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (t, name, v))
        f.write('</resources>\n')


def write_r(package, names, symbols):
    out = os.path.join(gen, package.replace('.', '/'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    by_type = {}
    for t, n in names:
        if (t, n) in symbols:
            by_type.setdefault(t, []).append((n, symbols[(t, n)]))
    with open(out, 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for t, items in sorted(by_type.items()):
            f.write('    public static final class %s {\n' % t)
            for n, (kind, value) in sorted(items):
                f.write('        public static final %s %s = %s;\n' % (kind, n, value))
            f.write('    }\n')
        f.write('}\n')


def main():
    main_aars = aar_list('aar-main.txt')
    test_aars = [a for a in aar_list('aar-test.txt') if a not in main_aars]
    classes = os.path.join(target, 'classes')
    libs = [unpack(a, classes) for a in main_aars]
    for a in test_aars:
        unpack(a, os.path.join(target, 'test-classes'))

    lib_res = [os.path.join(d, 'res') for d in libs if os.path.isdir(os.path.join(d, 'res'))]
    pins, hand_packages = hand_written_pins()
    probe = os.path.join(target, 'aapt-probe')
    aapt([src_res] + lib_res, probe)
    pins_res = os.path.join(target, 'aapt-pins')
    write_pins(os.path.join(pins_res, 'values/public.xml'), pins, read_symbols(os.path.join(probe, 'R.txt')))

    shutil.rmtree(gen, ignore_errors=True)
    apk = os.path.join(target, 'resources.ap_')
    aapt([src_res, pins_res] + lib_res, gen, apk)
    symbols = read_symbols(os.path.join(gen, 'R.txt'))
    for d in libs:
        r_txt = os.path.join(d, 'R.txt')
        package = package_of(d)
        if package in hand_packages or package == APP_PACKAGE or not os.path.exists(r_txt):
            continue
        write_r(package, read_symbols(r_txt).keys(), symbols)

    config = os.path.join(target, 'test-classes/com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, apk, APP_PACKAGE))


main()
