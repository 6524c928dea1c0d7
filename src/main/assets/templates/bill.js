// Renders a bill, expense or payment from the JSON the app passes to the set* functions below.
var B = {};
var st = document.createElement('style');
st.textContent = 'body{font-family:sans-serif;margin:0 auto;padding:8px;color:#222}h1{font-size:1.4em;text-align:center;margin:6px 0}'
    + 'table{width:100%;border-collapse:collapse;margin:6px 0}th,td{padding:3px 4px;text-align:left;vertical-align:top}'
    + 'th{border-bottom:2px solid}.items td{border-bottom:1px solid #ddd}.r{text-align:right}.tot td{text-align:right}'
    + '.tot tr.g td{font-weight:bold;border-top:1px solid}.hd{text-align:center}.logo{max-height:80px;max-width:40%}'
    + '.two{display:flex;justify-content:space-between;flex-wrap:wrap;gap:8px}.paid{color:#2e7d32;font-weight:bold;font-size:1.3em}'
    + '.sign{max-height:60px}.doc5 .items{display:none}small{color:#555}';
document.head.appendChild(st);

function J(x) {
    if (typeof x != 'string') return x || null;
    try { return x ? JSON.parse(x) : null; } catch (e) { return null; }
}
function E(s) {
    return s == null ? '' : String(s).replace(/[&<>"]/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; });
}
function N(v, d) {
    v = parseFloat(v);
    return isNaN(v) ? '' : v.toFixed(d == null ? B.dg : d);
}
function P(n) { return (n < 10 ? '0' : '') + n; }
// Dates come as "yyyy-MM-dd HH:mm:ss" in GMT; shown in local time in the format's date pattern.
function D(s) {
    var m = String(s || '').match(/(\d{4})-(\d\d)-(\d\d)(?:[ T](\d\d):(\d\d):?(\d\d)?)?/);
    if (!m) return E(s);
    if (m[1] == '1970') return '';
    var d = m[4] ? new Date(Date.UTC(m[1], m[2] - 1, m[3], m[4], m[5], m[6] || 0)) : new Date(m[1], m[2] - 1, m[3]);
    var mn = 'Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec'.split(' ');
    return (B.df || 'dd-MM-yyyy').replace(/yyyy|yy|MMM|MM|dd/g, function (t) {
        var y = d.getFullYear();
        return t == 'yyyy' ? y : t == 'yy' ? String(y).slice(2) : t == 'MMM' ? mn[d.getMonth()] : t == 'MM' ? P(d.getMonth() + 1) : P(d.getDate());
    });
}
function W(v) {
    var O = ' One Two Three Four Five Six Seven Eight Nine Ten Eleven Twelve Thirteen Fourteen Fifteen Sixteen Seventeen Eighteen Nineteen'.split(' '),
        T = '  Twenty Thirty Forty Fifty Sixty Seventy Eighty Ninety'.split(' '), G = ['', ' Thousand', ' Million', ' Billion', ' Trillion'];
    var c = Math.round(Math.abs(parseFloat(v) || 0) * 100), n = Math.floor(c / 100), w = '';
    function h(x) {
        var s = x >= 100 ? O[Math.floor(x / 100)] + ' Hundred' : '', r = x % 100;
        r = r < 20 ? O[r] : T[Math.floor(r / 10)] + (r % 10 ? ' ' + O[r % 10] : '');
        return r ? (s ? s + ' ' + r : r) : s;
    }
    for (var g = 0; n > 0; g++, n = Math.floor(n / 1000)) {
        if (n % 1000) w = h(n % 1000) + G[g] + (w ? ' ' + w : '');
    }
    return (w || 'Zero') + (c % 100 ? ' and ' + P(c % 100) + '/100' : '') + ' Only';
}
function A(o, tp) {
    if (!o) return '';
    var r = [], a = [o.address, o.address1 || o.addr1, o.address2 || o.addr2,
        [o.city, o.state, o.pincode || o.pin].filter(Boolean).join(', ')];
    a.forEach(function (x) { if (x) r.push(E(x)); });
    if (o.phone2 || o.phone) r.push('Phone: ' + E(o.phone2 || o.phone));
    if (o.email) r.push('Email: ' + E(o.email));
    if (o.tin) r.push(E(tp || 'Tax ID:') + ' ' + E(o.tin));
    if (o.state_code) r.push('State code: ' + E(o.state_code));
    (o.customitems || []).forEach(function (x) { if (x && x.value) r.push(E(x.value)); });
    return '<b>' + E(o.firmname || o.name) + '</b><br>' + r.join('<br>');
}
// One item line: quantity, rate, discount for the line, tax percent and amount with added tax.
function ln(x) {
    var r = +x.rate || 0, q = +x.qty || 0, ds = x.discount1 || {}, dv = 0, tp = 0, ta = 0;
    if (ds.discount_value != null) dv = (parseFloat(ds.discount_value) || 0) / (q || 1);
    else if (ds.discount_type == 1 && ds.discount != null) dv = r * ds.discount / 100;
    else dv = +ds.value || 0;
    (x.tax || []).forEach(function (t) { ta += +t.percent || 0; if (t.type == 0) tp += +t.percent || 0; });
    return {q: q, r: r, d: dv * q, t: ta, a: Math.round((r - dv) * (1 + tp / 100) * q * 100) / 100};
}
function R() {
    var doc = document.getElementById('doc');
    if (!doc) return;
    var L = B.layout || {}, f = B.format || {}, fi = (f.items || [])[0] || {}, c = (J(fi.customitems) || [])[0] || {},
        d = B.detail || {}, m = B.meta || {}, p = B.parties || {}, s = (p.seller_data || [])[0], u = (p.purchaser_data || [])[0],
        col = c.colors || {}, fo = c.fonts || {}, am = c.amount || {}, dt = c.dates || {}, fr = c.fraction || {},
        sg = c.signature || {}, cur = ((d.currency || [])[0] || {}).symbol, cu = cur ? E(cur) + ' ' : '', fs = {'Extra Small': 11, Small: 12, Medium: 14, Large: 16};
    B.dg = +(fr.digits || 2);
    B.dq = +(fr.decimals || 2);
    B.df = dt.date_format;
    document.body.className = 'doc' + (B.doctype || 0);
    document.body.style.background = col.background || '#fff';
    document.body.style.fontSize = (fs[fo.text_font] || 14) + 'px';
    document.body.style.maxWidth = {A4: '210mm', A5: '148mm'}[m.pagesize] || '';
    var h = '';
    if (s && s.header) h += '<div class=hd><small>' + E(s.header) + '</small></div>';
    h += '<div class=hd>' + (fi.logouri ? '<img class=logo src="' + E(fi.logouri) + '"><br>' : '') + A(s, L.tin_prefix) + '</div>';
    h += '<h1 style="color:' + E(col.title || '#222') + ';font-size:' + ((fs[fo.header_font] || 14) + 8) + 'px">' + E(L.title) + '</h1>';
    h += '<div class=two><div>' + (u ? 'To:<br>' + A(u, L.tin_prefix) : '') + '</div><div class=r>';
    if (m.bill_no != null) h += 'No: <b>' + E(m.bill_no) + '</b><br>';
    if (m.bill_date) h += 'Date: ' + D(m.bill_date) + '<br>';
    if (m.bill_duedate && dt.due_date !== false && D(m.bill_duedate)) h += 'Due date: ' + D(m.bill_duedate) + '<br>';
    if (m.bill_paiddate && dt.paid_date !== false && D(m.bill_paiddate)) h += 'Paid on: ' + D(m.bill_paiddate) + '<br>';
    if (m.current_balance != null) h += 'Balance: ' + cu + N(m.current_balance) + '<br>';
    if (m.bill_paid == '1' && (c.images || {}).paid_icon !== false) h += '<span class=paid>PAID</span>';
    h += '</div></div>';
    var sh = d.shipping_address;
    if (sh && (sh.name || sh.address || sh.addr1)) h += '<p>Ship to:<br>' + A(sh) + '</p>';
    var it = d.items || [], lines = it.map(ln), sub = 0, save = 0, anyD = false;
    lines.forEach(function (l) { sub += l.a; save += l.d; if (l.d) anyD = true; });
    // Without bill data (format previews) the table shows just its column headings.
    if (it.length || !B.detail) {
        var cs = c.columns && Object.keys(c.columns).length ? c.columns : null, co = c.column_order || {}, cn = c.column_names || {};
        var C = [['serial_number', 'Sr'], ['item', 'Item'], ['hsn', 'HSN'], ['qty', 'Qty'], ['rate', 'Rate'],
            ['discount', 'Discount'], ['tax', 'Tax'], ['amount', 'Amount']];
        C = C.filter(function (k, i) {
            k[2] = co[k[0]] != null ? co[k[0]] : k[0] == 'item' && co.items != null ? co.items
                : k[0] == 'discount' && co.rate != null ? co.rate + .5 : i + 10;
            if (k[0] == 'discount') return anyD;
            if (!cs) return k[0] != 'serial_number' && k[0] != 'hsn';
            return k[0] == 'item' ? (cs.item != null ? cs.item : cs.items) : cs[k[0]];
        }).sort(function (a, b) { return a[2] - b[2]; });
        h += '<table class=items><tr>' + C.map(function (k) {
            var n = cn[k[1]] || (k[0] == 'item' && cn.Items) || k[1];
            return '<th' + (k[0] == 'item' || k[0] == 'hsn' ? '' : ' class=r') + ' style="border-color:' + E(col.title || '#222') + '">' + E(n) + '</th>';
        }).join('') + '</tr>';
        it.forEach(function (x, i) {
            var l = lines[i], v = {serial_number: i + 1, hsn: E(x.item_hsn), qty: N(l.q, B.dq) + (x.unit ? ' ' + E(x.unit) : ''),
                rate: N(l.r), discount: l.d ? N(l.d) : '', tax: l.t ? l.t + '%' : '', amount: N(l.a),
                item: E(x.name) + (x.item_desc ? '<br><small>' + E(x.item_desc) + '</small>' : '')};
            h += '<tr>' + C.map(function (k) {
                return '<td' + (k[0] == 'item' || k[0] == 'hsn' ? '' : ' class=r') + '>' + v[k[0]] + '</td>';
            }).join('') + '</tr>';
        });
        h += '</table>';
    }
    var t = '<table class=tot>';
    function row(n, v, g) { t += '<tr' + (g ? ' class=g' : '') + '><td>' + n + '</td><td style="width:30%">' + v + '</td></tr>'; }
    if (it.length) row('Sub total', N(sub));
    var bd = (d.discount || [])[0];
    if (bd) {
        var bv = bd.value != null ? +bd.value : parseFloat(bd.discount_value) || 0;
        if (bv) { row('Discount', '-' + N(bv)); save += bv; }
    }
    (d.tax || []).forEach(function (x) {
        row(E(x.real_name || x.name) + (x.type == 1 ? ' (incl.)' : ''), N(x.value));
    });
    ((d.additional_charges || {}).items || []).forEach(function (x) {
        var v = +x.value || 0;
        (x.tax || []).forEach(function (y) { v += parseFloat(y.value) || 0; });
        row(E(x.name), N(v));
    });
    var ro = (d.roundup || [])[0];
    if (ro && parseFloat(ro.rounded_value)) row('Round off', N(ro.rounded_value));
    var total = m.bill_total != null ? m.bill_total : sub;
    row('Total', cu + N(total), 1);
    var pay = B.payments && B.payments.paymentitems || [], paid = 0;
    pay.forEach(function (x) { paid += +x.amount || 0; });
    if (pay.length && am.payment_summary !== false) {
        row('Paid', N(paid));
        row('Balance', cu + N(total - paid), 1);
    }
    if (B.detail || B.meta) {
        h += t + '</table>';
        if (am.aiw !== false) h += '<p><small>Amount in words:</small> ' + cu + W(total) + '</p>';
    }
    if (am.show_total_save && save > 0) h += '<p><b>You saved ' + cu + N(save) + '</b></p>';
    if ((c.tax || {}).tax_summary) {
        var ts = {};
        it.forEach(function (x) {
            (x.tax || []).forEach(function (y) {
                var k = (y.real_name || y.name) + ' ' + y.percent + '%';
                ts[k] = (ts[k] || 0) + (parseFloat(y.value) || 0) * (+x.qty || 0);
            });
        });
        var tk = Object.keys(ts);
        if (tk.length) h += '<table><tr><th>Tax</th><th class=r>Amount</th></tr>' + tk.map(function (k) {
            return '<tr><td>' + E(k) + '</td><td class=r>' + N(ts[k]) + '</td></tr>';
        }).join('') + '</table>';
    }
    if (pay.length && am.payment_summary !== false) {
        h += '<table><tr><th>Payment date</th><th>Mode</th><th>Reference</th><th class=r>Amount</th></tr>' + pay.map(function (x) {
            return '<tr><td>' + D(x.date) + '</td><td>' + E(x.type) + '</td><td>' + E(x.reference) + '</td><td class=r>' + N(x.amount) + '</td></tr>';
        }).join('') + '</table>';
    }
    ((d.additional_fields || {}).items || []).forEach(function (x) { h += '<div>' + E(x.name) + ': ' + E(x.value) + '</div>'; });
    var na = (d.narration || [])[0];
    if (na && na.narration_text) h += '<p><small>Notes:</small><br>' + E(na.narration_text).replace(/\n/g, '<br>') + '</p>';
    if (B.upi && B.upi.url) {
        h += '<p class=hd>' + (B.upi.qr ? '<img src="' + E(B.upi.qr) + '" style="width:140px"><br>' : '')
            + '<a href="' + E(B.upi.url) + '">Pay by UPI</a></p>';
    }
    h += '<div class=two><div>' + (sg.receiver_sign ? '<br><br>Receiver\'s signature' : '') + '</div><div class=r>';
    if (sg.self_sign !== false && fi.signuri) h += '<img class=sign src="' + E(fi.signuri) + '"><br>Authorised signatory';
    h += '</div></div>';
    if (s && s.footer) h += '<p class=hd>' + E(s.footer) + '</p>';
    doc.innerHTML = h;
}
function setBillLayout(x) { B.layout = J(x); R(); }
function setBillFormat2(x) { B.format = J(x); R(); }
function setBillDetail(x) { B.detail = J(x); R(); }
function setSellerPurchaserDetail(x) { B.parties = J(x); R(); }
function setBillMetaData(x) { B.meta = J(x); R(); }
function setPaymentDetail(x) { B.payments = J(x); R(); }
function setUPIPaymentURL(url, qr, show) { B.upi = show ? {url: url, qr: qr} : null; R(); }
function updateLayoutForPrint(x) { B.doctype = (J(x) || {}).doctype; R(); }
function setLanguage() {
    var fi = ((B.format || {}).items || [])[0] || {}, c = (J(fi.customitems) || [])[0] || {};
    document.documentElement.lang = (c.language || {}).code || 'en';
    R();
}
