// Stand-in for a Minecraft 1.8.8 client (mineflayer): joins the local server as one player.
// Usage: node player.js <name> [port]. Each line on standard input is sent as chat, except
// `click <slot>`, `attack <entity id>`, `inv` (items, armour and effects) and `pos` (world and position).
const mineflayer = require('mineflayer')
const [name, port = '25565'] = process.argv.slice(2)
const bot = mineflayer.createBot({ host: '127.0.0.1', port: +port, username: name, version: '1.8.8', auth: 'offline' })
const item = i => `${i.slot}:${i.name} x${i.count} ${i.customName || ''} ${JSON.stringify(i.enchants)}`
bot.on('spawn', () => console.log(`spawn ${bot.entity.id} ${bot.game.dimension}`))
bot.on('messagestr', m => console.log('chat ' + m))
bot.on('windowOpen', w => setTimeout(() => console.log(`window ${w.title} ${w.containerItems().map(item).join(', ')}`), 300))
bot.on('kicked', reason => console.log('kicked ' + reason))
bot.on('end', () => process.exit())
require('readline').createInterface({ input: process.stdin }).on('line', line => {
  const [command, arg] = line.split(' ')
  if (command === 'click') bot.clickWindow(+arg, 0, 0).catch(e => console.log('error ' + e.message))
  else if (command === 'attack') bot._client.write('use_entity', { target: +arg, mouse: 1 })
  else if (command === 'inv') console.log(`inv ${bot.inventory.slots.filter(i => i).map(item).join(', ')} effects ${JSON.stringify(bot.entity.effects)}`)
  else if (command === 'pos') console.log(`pos ${bot.game.dimension} ${bot.entity.position}`)
  else bot.chat(line)
}).on('close', () => bot.quit())
