def read = { new File(basedir, it).text }
def path = { new File(basedir, it).canonicalPath }

def props = new Properties()
props.load(new StringReader(read('target/classes/demo/App.properties')))
assert props == ['source.path': path('src/main/java/demo/App.java')]
assert read('target/classes/demo/Skip.properties').contains('source.path')
assert read('target/test-classes/demo/AppTest.properties').contains('source.path')

assert read('target/classes/demo/App.json') == '{"owner":"ops"}'
assert read('target/test-classes/demo/AppTest.json') == '{"owner":"ops"}'
assert !new File(basedir, 'target/classes/demo/Skip.json').exists()

def xml = read('target/classes/demo/App.xml')
assert xml.contains('<properties>') && !xml.contains('source.path')
