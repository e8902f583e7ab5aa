// Runs at generate-sources, after Maven has resolved the test classpath.
// Maven cannot put an .aar on a classpath and knows nothing of Android resources, so this script
// 1. unpacks each resolved AAR under target/aars and points the artifact at its classes.jar
//    (its libs/*.jar join the classpath beside it);
// 2. compiles src/main/res with every library's res/ through Debian's aapt into R sources (the app's
//    and each library package's) and the resources file that Robolectric loads;
// 3. writes Robolectric's test_config.properties.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def base = project.basedir
def LSTAR = '0x0101064f'

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dir, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
        }
    }
}

// Maven's handler for an unknown type keeps it off the classpath.
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def resDirs = []
def packages = []
def testActivities = []
def extraJars = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) {
        unzip(a.file, dir)
        // aapt 10 rejects <id name=.../> and the android:lStar attribute (newer than its framework).
        new File(dir, 'res').with { if (it.isDirectory()) it.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml') || !f.parentFile.name.startsWith('values')) return
            def text = f.text
            def fixed = text.replaceAll(/<id\s+name="([^"]+)"\s*(\/>|>\s*<\/id>)/, '<item type="id" name="$1"/>')
                .replaceAll(/<attr\s+name="android:lStar"\s*\/>/, '')
            if (fixed != text) f.text = fixed
        } }
    }
    def manifest = new File(dir, 'AndroidManifest.xml').text
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        resDirs << res
        packages << (manifest =~ /package="([^"]+)"/)[0][1]
    }
    if (a.scope == 'test') {
        (manifest =~ /(?s)<activity\b[^>]*\/>|<activity\b[^>]*>.*?<\/activity>/).each { testActivities << it }
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) classes = new File(dir, 'empty.jar')
    a.file = classes
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jar ->
        def lib = new DefaultArtifact(a.groupId, "${a.artifactId}-${jar.name - '.jar'}", a.version, a.scope,
            'jar', null, jarHandler)
        lib.file = jar
        extraJars << lib
    }
}
project.artifacts.addAll(extraJars)

// Robolectric takes the activities from the compiled manifest, so the test libraries' ones join it.
def aaptDir = new File(target, 'aapt')
aaptDir.mkdirs()
def manifest = new File(aaptDir, 'AndroidManifest.xml')
manifest.text = new File(base, 'src/main/AndroidManifest.xml').text
    .replace('</application>', testActivities.join('\n') + '\n</application>')
def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
def apk = new File(aaptDir, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', rDir.path, '-F', apk.path, '--extra-packages', packages.unique().join(':'),
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")

// Puts android:lStar back into ColorStateListItem (dropped above for aapt): its id sorts after the
// other framework attributes, and the indices after it shift by one.
rDir.eachFileRecurse { f ->
    if (f.name != 'R.java') return
    def text = f.text
    def m = text =~ /(?s)public static final int\[\] ColorStateListItem\s*=\s*\{(.*?)\};/
    if (!m.find()) return
    def ids = m.group(1).split(',')*.trim().findAll { it }
    def at = ids.findIndexOf { it.startsWith('0x7f') }
    if (at < 0) at = ids.size()
    ids.add(at, LSTAR)
    text = text.replace(m.group(0), "public static final int[] ColorStateListItem={\n            ${ids.join(', ')}\n        };")
    text = text.replaceAll(/public static final int ColorStateListItem_(\w+)\s*=\s*(\d+);/) { all, name, index ->
        def i = index as int
        "public static final int ColorStateListItem_${name}=${i >= at ? i + 1 : i};"
    }
    text = text.replaceFirst(/public static final int ColorStateListItem_/,
        "public static final int ColorStateListItem_android_lStar=${at};\n        public static final int ColorStateListItem_")
    f.text = text
}

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.path}
android_resource_apk=${apk.path}
android_custom_package=com.selleren.ntplayer
"""
