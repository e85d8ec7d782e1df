#!/usr/bin/env python3
"""The Android build steps that Maven has no plugin for, run by the pom at generate-sources.

1. the sources that build: src/main/java less the files listed in build-excludes.txt -> target/app-src
2. each AAR's classes.jar (and libs/*.jar) unpacked into target/classes
3. resources: the libraries' res (rewritten on a copy where Debian's aapt2 can't read them), src/main/res and a
   supplement package of the android.R resources that Debian's framework-res.apk (API 29) lacks, linked by aapt2
   into target/resources.ap_, keeping the ids of src/main/java/com/evdanex/video/R.java
4. the merged manifest, the library R classes (from each AAR's R.txt, with the linked ids) and the
   test_config.properties that Robolectric reads
Usage: android_build.py <android-all.jar>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
SRC = os.path.join(ROOT, 'src', 'main', 'java')
RES = os.path.join(ROOT, 'src', 'main', 'res')
ASSETS = os.path.join(ROOT, 'src', 'main', 'assets')
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.evdanex.video'
ANDROID_NS = 'http://schemas.android.com/apk/res/android'
TOOLS_NS = 'http://schemas.android.com/tools'
ET.register_namespace('android', ANDROID_NS)
ET.register_namespace('tools', TOOLS_NS)


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit('failed: %s\n%s%s' % (' '.join(cmd), result.stdout, result.stderr))
    return result.stdout


def write_if_changed(path, text):
    if os.path.exists(path) and open(path, encoding='utf-8').read() == text:
        return
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


def copy_sources():
    """src/main/java less build-excludes.txt (one path or directory per line, '#' starts the reason)."""
    excludes = []
    for line in open(os.path.join(ROOT, 'build-excludes.txt'), encoding='utf-8'):
        entry = line.split('#', 1)[0].strip()
        if entry:
            excludes.append(entry.rstrip('/'))
    out = os.path.join(TARGET, 'app-src')
    shutil.rmtree(out, ignore_errors=True)
    for folder, _, names in os.walk(SRC):
        for name in names:
            rel = os.path.relpath(os.path.join(folder, name), SRC).replace(os.sep, '/')
            if any(rel == e or rel.startswith(e + '/') for e in excludes):
                continue
            os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(SRC, rel), os.path.join(out, rel))


def unpack_aars():
    """Each AAR into target/aar/<name>, its classes into target/classes; returns the unpacked folders."""
    folders = []
    aars = os.path.join(TARGET, 'aars')
    classes = os.path.join(TARGET, 'classes')
    for name in sorted(os.listdir(aars)):
        folder = os.path.join(TARGET, 'aar', name[:-4])
        folders.append(folder)
        stamp = os.path.join(folder, '.unpacked')
        if os.path.exists(stamp) and os.path.exists(classes):
            continue
        shutil.rmtree(folder, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aars, name)) as z:
            z.extractall(folder)
        jars = [os.path.join(folder, 'classes.jar')]
        libs = os.path.join(folder, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith('/') or entry == 'META-INF/MANIFEST.MF' or entry.endswith('module-info.class') \
                            or re.match(r'META-INF/.*\.(SF|RSA|DSA)$', entry):
                        continue
                    z.extract(entry, classes)
        open(stamp, 'w').close()
    return folders


def fixed_library_res(folder, macros):
    """A copy of a library's res that aapt2 reads: @macro/x expanded, <macro> dropped."""
    res = os.path.join(folder, 'res')
    out = os.path.join(folder, 'res-fixed')
    shutil.rmtree(out, ignore_errors=True)
    for sub, _, names in os.walk(res):
        for name in names:
            src = os.path.join(sub, name)
            dst = os.path.join(out, os.path.relpath(src, res))
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            if not name.endswith('.xml'):
                shutil.copy2(src, dst)
                continue
            text = open(src, encoding='utf-8').read()
            text = re.sub(r'<macro name="[^"]*">.*?</macro>', '', text, flags=re.S)
            for _ in range(5):
                text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
            write_if_changed(dst, text)
    return out


def compile_library_res(folders):
    macros = {}
    for folder in folders:
        for sub, _, names in os.walk(os.path.join(folder, 'res')):
            for name in names:
                if name.endswith('.xml'):
                    text = open(os.path.join(sub, name), encoding='utf-8').read()
                    for m in re.finditer(r'<macro name="([^"]*)">(.*?)</macro>', text, flags=re.S):
                        macros[m.group(1)] = m.group(2).strip()
    flats = []
    for folder in folders:
        if not os.path.isdir(os.path.join(folder, 'res')) or not os.listdir(os.path.join(folder, 'res')):
            continue
        flat = os.path.join(folder, 'res.flata')
        if not os.path.exists(flat):
            run('aapt2', 'compile', '--dir', fixed_library_res(folder, macros), '-o', flat)
        flats.append(flat)
    return flats


def android_supplement(android_all):
    """A resource-only package 'android' with the public android.R resources that framework-res.apk lacks,
    at their real ids, so that libraries written for newer APIs link (android:lStar, @android:color/system_*)."""
    apk = os.path.join(TARGET, 'android-supplement.apk')
    if os.path.exists(apk):
        return apk
    have = set(re.findall(r'resource 0x[0-9a-f]+ ([a-z]+/[A-Za-z0-9_.]+)',
                          run('aapt2', 'dump', 'resources', FRAMEWORK)))
    values = {'attr': [], 'color': [], 'dimen': [], 'string': [], 'id': [], 'style': [], 'integer': [], 'bool': []}
    public = []
    for kind in values:
        listing = run('javap', '-constants', '-cp', android_all, 'android.R$' + kind)
        for name, value in re.findall(r'public static final int (\w+) = (-?\d+);', listing):
            rid = int(value) & 0xffffffff
            res_name = name if kind != 'style' else name.replace('_', '.')
            if (rid >> 16) & 0xff >= 0xb0 or kind + '/' + res_name in have:
                continue  # staged (0x01bx...) or present
            public.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, res_name, rid))
            values[kind].append(res_name)
    out = []
    for name in values['attr']:
        out.append('<attr name="%s" format="reference|string|integer|float|boolean|color|dimension|fraction"/>'
                   % name)
    out += ['<color name="%s">#ff808080</color>' % n for n in values['color']]
    out += ['<dimen name="%s">0dp</dimen>' % n for n in values['dimen']]
    out += ['<string name="%s">%s</string>' % (n, n) for n in values['string']]
    out += ['<item type="id" name="%s"/>' % n for n in values['id']]
    out += ['<style name="%s"/>' % n for n in values['style']]
    out += ['<integer name="%s">0</integer>' % n for n in values['integer']]
    out += ['<bool name="%s">false</bool>' % n for n in values['bool']]
    folder = os.path.join(TARGET, 'android-supplement')
    shutil.rmtree(folder, ignore_errors=True)
    write_if_changed(os.path.join(folder, 'res', 'values', 'values.xml'),
                     '<resources>\n%s\n</resources>\n' % '\n'.join(out))
    write_if_changed(os.path.join(folder, 'res', 'values', 'public.xml'),
                     '<resources>\n%s\n</resources>\n' % '\n'.join(public))
    write_if_changed(os.path.join(folder, 'AndroidManifest.xml'),
                     '<manifest xmlns:android="%s" package="android"/>\n' % ANDROID_NS)
    run('aapt', 'package', '-f', '-x', '-M', os.path.join(folder, 'AndroidManifest.xml'),
        '-S', os.path.join(folder, 'res'), '-F', apk)
    return apk


def merge_manifests(folders):
    """The app's manifest with the libraries' permissions and <application> children (providers merged by name)."""
    a = '{%s}' % ANDROID_NS
    app = ET.parse(MANIFEST).getroot()
    application = app.find('application')
    permissions = {p.get(a + 'name') for p in app.findall('uses-permission')}
    components = {c.get(a + 'name'): c for c in application}
    for folder in folders:
        path = os.path.join(folder, 'AndroidManifest.xml')
        if not os.path.exists(path):
            continue
        lib = ET.fromstring(open(path, encoding='utf-8').read().replace('${applicationId}', APP_PACKAGE))
        for p in lib.findall('uses-permission'):
            if p.get(a + 'name') not in permissions:
                permissions.add(p.get(a + 'name'))
                app.insert(list(app).index(application), p)
        lib_application = lib.find('application')
        if lib_application is None:
            continue
        for c in lib_application:
            name = c.get(a + 'name')
            if name in components:
                known = {m.get(a + 'name') for m in components[name]}
                components[name].extend(m for m in c if m.get(a + 'name') not in known)
            else:
                components[name] = c
                application.append(c)
    for e in app.iter():
        for key in [k for k in e.attrib if k.startswith('{%s}' % TOOLS_NS)]:
            del e.attrib[key]
    path = os.path.join(TARGET, 'AndroidManifest.xml')
    write_if_changed(path, ET.tostring(app, encoding='unicode'))
    return path


def stable_ids():
    """aapt2's stable-ids file from the checked-in R.java, so the linked ids are the ones it holds."""
    lines = []
    kind = None
    for line in open(os.path.join(SRC, 'com', 'evdanex', 'video', 'R.java'), encoding='utf-8'):
        m = re.search(r'static class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'public static int (\w+) = (-?\d+);', line)
        if m and kind != 'styleable':
            name = m.group(1) if kind != 'style' else m.group(1).replace('_', '.')
            lines.append('%s:%s/%s = 0x%08x' % (APP_PACKAGE, kind, name, int(m.group(2)) & 0xffffffff))
    path = os.path.join(TARGET, 'stable-ids.txt')
    write_if_changed(path, '\n'.join(lines) + '\n')
    return path


def link(flats, supplement, manifest):
    app_flat = os.path.join(TARGET, 'app-res.flata')
    if os.path.exists(app_flat):
        os.remove(app_flat)
    inputs = list(flats)
    if os.path.isdir(RES):
        run('aapt2', 'compile', '--dir', RES, '-o', app_flat)
        inputs.append(app_flat)
    cmd = ['aapt2', 'link', '-o', os.path.join(TARGET, 'resources.ap_'), '-I', FRAMEWORK, '-I', supplement,
           '--manifest', manifest, '--stable-ids', stable_ids(), '--non-final-ids', '--auto-add-overlay',
           '--no-version-vectors', '--output-text-symbols', os.path.join(TARGET, 'R.txt')]
    for flat in inputs:
        cmd += ['-R', flat]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    run(*cmd)


def library_r_classes(folders):
    """One R class per library package, with its R.txt's names and the linked ids."""
    linked = {}
    for line in open(os.path.join(TARGET, 'R.txt'), encoding='utf-8'):
        parts = line.split(' ', 3)
        linked[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    packages = {}
    for folder in folders:
        r_txt = os.path.join(folder, 'R.txt')
        if not os.path.exists(r_txt) or not os.path.getsize(r_txt):
            continue
        package = ET.parse(os.path.join(folder, 'AndroidManifest.xml')).getroot().get('package')
        if package == APP_PACKAGE:
            continue
        symbols = packages.setdefault(package, {})
        for line in open(r_txt, encoding='utf-8'):
            parts = line.split(' ', 3)
            if len(parts) == 4 and (parts[1], parts[2]) in linked:
                symbols.setdefault(parts[1], set()).add(parts[2])
    out = os.path.join(TARGET, 'generated-sources', 'r')
    for package, symbols in packages.items():
        body = []
        for kind in sorted(symbols):
            body.append('    public static final class %s {' % kind)
            for name in sorted(symbols[kind]):
                java_type, value = linked[(kind, name)]
                if java_type == 'int[]':
                    value = 'new int[] ' + value
                body.append('        public static %s %s = %s;' % (java_type, name, value))
            body.append('    }')
        write_if_changed(os.path.join(out, package.replace('.', os.sep), 'R.java'),
                         'package %s;\n\npublic final class R {\n%s\n}\n' % (package, '\n'.join(body)))


def robolectric_config(manifest):
    config = ('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n'
              'android_custom_package=%s\n') % (manifest, os.path.join(TARGET, 'resources.ap_'), ASSETS,
                                                APP_PACKAGE)
    write_if_changed(os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools', 'test_config.properties'),
                     config)


def main():
    copy_sources()
    folders = unpack_aars()
    flats = compile_library_res(folders)
    supplement = android_supplement(sys.argv[1])
    manifest = merge_manifests(folders)
    link(flats, supplement, manifest)
    library_r_classes(folders)
    robolectric_config(manifest)


if __name__ == '__main__':
    main()
